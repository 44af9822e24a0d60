/*
 * Routes broadcasts to one of several unrelated handlers, chosen by the kind given at
 * construction; target is cast to the type that kind expects, so a mismatched target throws. Kind
 * 0 queues a service action. Kind 1 logs an install status and forwards it to registered
 * listeners. Kind 2 forwards to a broadcast target, and kind 3 runs a task on an owner's executor.
 * Kind 4 updates a charging, battery or storage constraint state, and any other kind reports audio
 * capabilities.
 */
package app.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Logger
import audio.Capabilities
import audio.CapabilityMonitor
import com.google.android.play.core.install.zza
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import constraints.BatteryLevelState
import constraints.ChargingState
import constraints.ConstraintReceiverTracker
import constraints.StorageState
import events.BroadcastTarget
import runnables.ReceiverTask
import shared.InstallListenerRegistry
import work.ExecutorOwner

// Several receivers share this class; kind picks which one handles the broadcast.
internal class EventReceiver internal constructor(
    private val target: Any,
    private val kind: Int,
) : BroadcastReceiver() {
    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        when (this.kind) {
            0 -> {
                val service = this.target as PelneTecTrackingService
                // The work is handed to the service's event executor instead of being done inside
                // onReceive.
                service.runOnEventExecutor(TrackingServiceAction(service, 14))
            }
            1 -> {
                val registry = this.target as InstallListenerRegistry
                // Broadcasts naming another package are only logged, and no listener is notified.
                if (context.packageName != intent.getStringExtra("package.name")) {
                    registry.logger.info(
                        "ListenerRegistryBroadcastReceiver received broadcast for third party app: %s",
                        intent.getStringExtra("package.name"),
                    )
                } else {
                    registry.logger.info("List of extras in received intent:")
                    // The !! throws when the intent carries no extras at all.
                    for (key in intent.extras!!.keySet()) {
                        registry.logger.info("Key: %s; value: %s", key, intent.extras!!.get(key))
                    }
                    val logger = registry.logger
                    logger.info("List of extras in received intent needed by fromUpdateIntent:")
                    // A missing int extra reads as 0 here and in the state built below, and
                    // missing longs likewise read as 0.
                    logger.info("Key: %s; value: %s", "install.status", intent.getIntExtra("install.status", 0))
                    logger.info("Key: %s; value: %s", "error.code", intent.getIntExtra("error.code", 0))
                    val state =
                        zza(
                            intent.getIntExtra("install.status", 0),
                            intent.getLongExtra("bytes.downloaded", 0L),
                            intent.getLongExtra("total.bytes.to.download", 0L),
                            intent.getIntExtra("error.code", 0),
                            intent.getStringExtra("package.name"),
                        )
                    registry.logger.info("ListenerRegistryBroadcastReceiver.onReceive: %s", state)
                    // Listeners are notified while holding the registry's monitor, so any code
                    // that synchronizes on the registry to add or remove a listener waits until
                    // every listener has been called.
                    synchronized(registry) {
                        // Iterate over a copy so listeners may unregister while being notified.
                        for (listener in HashSet(registry.listeners)) {
                            listener.onStateUpdate(state)
                        }
                    }
                }
            }
            2 -> {
                (this.target as BroadcastTarget).onBroadcast()
            }
            3 -> {
                val owner = this.target as ExecutorOwner
                // ReceiverTask gets this receiver and the context; the intent itself is not passed
                // on.
                owner.executor.execute(
                    ReceiverTask(5, this, context),
                )
            }
            4 -> {
                val tracker = this.target as ConstraintReceiverTracker
                // The tracker's own kind picks the constraint, matching the log tags: 0 is
                // charging, 1 is battery level and anything else is storage.
                when (tracker.kind) {
                    0 -> {
                        val action = intent.action
                        // A null action is ignored, and unlisted actions leave the state
                        // unchanged.
                        if (action != null) {
                            Logger.get().debug(ChargingState.TAG, "Received $action")
                            // Both the disconnect and discharging actions set false; both the
                            // connect and charging actions set true.
                            when (action) {
                                "android.intent.action.ACTION_POWER_DISCONNECTED" -> tracker.setState(false)
                                "android.os.action.DISCHARGING" -> tracker.setState(false)
                                "android.os.action.CHARGING" -> tracker.setState(true)
                                "android.intent.action.ACTION_POWER_CONNECTED" -> tracker.setState(true)
                            }
                        }
                    }
                    1 -> {
                        if (intent.action != null) {
                            Logger.get().debug(BatteryLevelState.TAG, "Received " + intent.action)
                            when (intent.action) {
                                "android.intent.action.BATTERY_OKAY" -> tracker.setState(true)
                                "android.intent.action.BATTERY_LOW" -> tracker.setState(false)
                            }
                        }
                    }
                    else -> {
                        if (intent.action != null) {
                            Logger.get().debug(StorageState.TAG, "Received " + intent.action)
                            when (intent.action) {
                                "android.intent.action.DEVICE_STORAGE_OK" -> tracker.setState(true)
                                "android.intent.action.DEVICE_STORAGE_LOW" -> tracker.setState(false)
                            }
                        }
                    }
                }
            }
            else -> {
                // The sticky intent delivered at registration is skipped, so only later changes
                // reach the monitor.
                if (!isInitialStickyBroadcast) {
                    val monitor = this.target as CapabilityMonitor
                    monitor.onCapabilitiesChanged(
                        Capabilities.fromIntent(context, intent, monitor.attributes, monitor.device),
                    )
                }
            }
        }
    }
}
