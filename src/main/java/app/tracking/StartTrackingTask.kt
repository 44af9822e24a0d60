/*
 * Runs on a worker thread to start location tracking. It verifies the session from the call
 * arguments, saves the start through the credential store, and commits the shift lifecycle against
 * the next request number. It then starts the foreground tracking service and waits up to ten
 * seconds for the service to complete a handshake. Exits post a reporter or dispatcher to the main
 * handler, which carries the Flutter result. Several failure paths roll back the pending start,
 * keyed by the saved epoch once the save has filled it in.
 */
package app.tracking

import android.content.Intent
import androidx.core.content.ContextCompat
import app.tasks3.TaskDispatcher
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import com.pelnetec.pelnetec_mobile.tracking.TrackingUploadWorker
import app.tracking.health.HealthUtils
import io.flutter.plugin.common.MethodChannel
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * [Runnable] that verifies and persists a tracking start request, commits the shift
 * lifecycle, starts [PelneTecTrackingService] and posts the outcome back to the main thread.
 */
internal class StartTrackingTask(
    private val args: Map<String, Any?>,
    private val plugin: TrackingBridge,
    private val authEpoch: Long,
    private val startRequest: Long,
    private val savedEpochRef: Ref.LongRef,
    private val flagRef: Ref.BooleanRef,
    private val result: MethodChannel.Result,
    private val replyHolder: Ref.ObjectRef<Any?>,
) : Runnable {
    /**
     * Any exception not handled inline ends in the outer catch. This includes a failed cast of a
     * store result or a rethrown service-start error, and the catch rolls back, logs and reports.
     */
    override fun run() {
        try {
            val attendanceId = args["attendanceRecordId"] as? String
            // Only a RefreshException is handled here. Any other error from session creation falls
            // through to the outer catch.
            val verifiedSubject = try {
                plugin.createSessionFromArgs(args)
            } catch (rejection: RefreshException) {
                // The save transaction has not run yet, so this rollback is keyed by authEpoch
                // instead of savedEpochRef.element.
                plugin.credentialStore.rollbackStart(authEpoch, startRequest)
                plugin.mainHandler.post(TaskDispatcher(rejection, result, flagRef, replyHolder, 2))
                return
            }
            val store = plugin.credentialStore
            // Adding a pair to the map yields a new map, so the caller's args stay unchanged and
            // only the save sees the verified subject.
            val startArgs = args + ("verifiedSubject" to verifiedSubject)
            val saved = store.write(
                CheckoutTask(
                    authEpoch,
                    store,
                    startRequest,
                    startArgs,
                    TrackingCallback2(replyHolder, savedEpochRef, plugin, 1),
                    4,
                )
            ) as Triple<*, *, *>
            // The save returns a Triple of outcome, credentials and owner stamp, and each part is
            // cast. A mismatched type throws into the outer catch.
            val saveResult = saved.first as SaveOutcome
            val transitionContext = saved.second as Credentials?
            val transition = saved.third as OwnerStamp?
            if (transitionContext != null && transition != null) {
                // Repair is scheduled whenever both values come back, before the outcome is
                // checked. It therefore also runs for SUPERSEDED and failed saves.
                store.scheduleCredentialRepair(transitionContext, transition)
            }
            // A superseded save exits without a rollback, unlike the other non-SAVED outcomes
            // below.
            if (saveResult == SaveOutcome.SUPERSEDED) {
                plugin.mainHandler.post(StartResultReporter(result, flagRef, replyHolder, 0))
                return
            }
            if (saveResult != SaveOutcome.SAVED) {
                plugin.credentialStore.rollbackStart(savedEpochRef.element, startRequest)
                plugin.mainHandler.post(TaskDispatcher(saveResult, result, flagRef, replyHolder, 3))
                return
            }

            // The flag is set only after the save returned SAVED, so every later path, the catch
            // block included, runs with it true.
            flagRef.element = true
            val session = plugin.sessionStore.readCredentialOrNull("")
            // A missing session or a null commit result both become FAILED through the elvis,
            // which covers the whole let expression.
            val commitResult = session?.let {
                val lifecycleStore = plugin.credentialStore
                val logContext = it.logContext()
                // The save moved the pending generation on by one; the commit checks against that.
                lifecycleStore.write(
                    CheckoutTask(savedEpochRef.element, lifecycleStore, startRequest + 1, logContext, attendanceId)
                ) as ResumeOutcome?
            } ?: ResumeOutcome.FAILED

            // Only FAILED rolls back here. SUPERSEDED reports without touching the store. The two
            // checkout cases schedule an upload and reply through the checkout reporter instead of
            // starting the service.
            when (commitResult) {
                ResumeOutcome.SUPERSEDED -> {
                    plugin.mainHandler.post(StartResultReporter(result, flagRef, replyHolder, 1))
                    return
                }
                ResumeOutcome.FAILED -> {
                    plugin.credentialStore.rollbackStart(savedEpochRef.element, startRequest)
                    plugin.trackingStorage.insertHealthEvent(
                        session?.logContext(),
                        "service_start_failed",
                        "critical",
                        JSONObject()
                            .put("engine", "native_android_v1")
                            .put("reason", "lifecycle_commit_failed"),
                    )
                    plugin.mainHandler.post(StartResultReporter(result, flagRef, replyHolder, 2))
                    return
                }
                ResumeOutcome.CLOSING_IN_PROGRESS -> {
                    NativeCredentials.scheduleUpload(plugin.appContext)
                    plugin.mainHandler.post(CheckoutResultReporter(plugin, result, flagRef, replyHolder, 0))
                    return
                }
                // This path records a warning tagged with the attendance id before scheduling the
                // upload.
                ResumeOutcome.CHECKOUT_STILL_PENDING -> {
                    plugin.trackingStorage.insertHealthEvent(
                        session?.logContext(),
                        "service_start_refused_checkout_pending",
                        "warning",
                        JSONObject()
                            .put("engine", "native_android_v1")
                            .put("attendanceRecordId", attendanceId),
                        attendanceId,
                    )
                    NativeCredentials.scheduleUpload(plugin.appContext)
                    plugin.mainHandler.post(CheckoutResultReporter(plugin, result, flagRef, replyHolder, 1))
                    return
                }
                else -> Unit
            }

            // Reaching here means the commit result matched no case above. SUPERSEDED_OLD_CHECKOUT
            // only adds a warning event, and the start still goes ahead.
            if (commitResult == ResumeOutcome.SUPERSEDED_OLD_CHECKOUT) {
                plugin.trackingStorage.insertHealthEvent(
                    session?.logContext(),
                    "shift_checkout_abandoned_on_recheckin",
                    "warning",
                    JSONObject()
                        .put("engine", "native_android_v1")
                        .put("attendanceRecordId", attendanceId),
                )
            }
            // The info event carries device diagnostics and is tagged with the session id when a
            // session exists.
            plugin.trackingStorage.insertHealthEvent(
                session?.logContext(),
                "service_start_requested",
                "info",
                HealthUtils.buildDiagnosticsJson(plugin.appContext).put("engine", "native_android_v1"),
                session?.sessionId,
            )

            // The service completes the handshake registered under this id once it has started
            val startId = UUID.randomUUID().toString()
            val handshake = OnceResult(startId)
            val pending = OnceResult.registry
            // The handshake is registered before the intent is sent, so the service can find it by
            // the start id passed as an extra.
            pending[startId] = handshake
            try {
                ContextCompat.startForegroundService(
                    plugin.appContext,
                    Intent(plugin.appContext, PelneTecTrackingService::class.java)
                        .setAction("com.pelnetec.pelnetec_mobile.tracking.START")
                        .putExtra("explicit_start", true)
                        .putExtra("trigger_type", TriggerType.USER.wire)
                        .putExtra("start_request", startRequest)
                        .putExtra("kf_start_id", startId)
                )
            } catch (error: Exception) {
                // A refused start leaves no handshake behind.
                pending.remove(startId, handshake)
                throw error
            }

            // The worker blocks here for at most 10000 ms. The entry is then removed whether or
            // not the latch was released.
            val completed = handshake.latch.await(10000L, TimeUnit.MILLISECONDS)
            pending.remove(startId, handshake)
            // On timeout, TIMEOUT is stored only if complete accepts it. When complete returns
            // false, the reason already held by the handshake is used instead.
            val failure = if (!completed) {
                if (handshake.complete(TrackingStopReason.TIMEOUT)) {
                    TrackingStopReason.TIMEOUT
                } else {
                    handshake.stopReason
                }
            } else {
                handshake.stopReason
            }
            if (failure != null) {
                // Accuracy, precise-location, app-update, tracking-disabled and superseded stops
                // keep the saved start. Any other reason, for example TIMEOUT, rolls it back.
                // Every non-null reason is still logged as critical.
                if (failure !in setOf(
                        TrackingStopReason.LOCATION_ACCURACY,
                        TrackingStopReason.PRECISE_LOCATION,
                        TrackingStopReason.APP_UPDATE_REQUIRED,
                        TrackingStopReason.TRACKING_DISABLED,
                    ) && failure != TrackingStopReason.SUPERSEDED
                ) {
                    plugin.credentialStore.rollbackStart(savedEpochRef.element, startRequest)
                }
                plugin.trackingStorage.insertHealthEvent(
                    session?.logContext(),
                    "service_start_failed",
                    "critical",
                    JSONObject()
                        .put("engine", "native_android_v1")
                        .put("reason", failure.name.lowercase()),
                )
            }
            // A null failure means the service answered without a stop reason. The dispatcher is
            // posted in both cases.
            plugin.mainHandler.post(TaskDispatcher(failure, result, flagRef, replyHolder, 4))
        } catch (error: Exception) {
            // Until the save has set savedEpochRef.element, the rollback is keyed by authEpoch, as
            // for a rejected session.
            plugin.credentialStore.rollbackStart(savedEpochRef.element.takeIf { it != 0L } ?: authEpoch, startRequest)
            // The session is read again here because the one from the try block is out of scope.
            val session = plugin.sessionStore.readCredentialOrNull("")
            val message = error.localizedMessage
            // The error text falls back to toString when there is no localized message, and it is
            // cut to 300 characters.
            plugin.trackingStorage.insertHealthEvent(
                session?.logContext(),
                "service_start_failed",
                "critical",
                JSONObject()
                    .put("reason", "method_channel_start_failed")
                    .put("engine", "native_android_v1")
                    .put("error", (message ?: error.toString()).take(300)),
            )
            // This is the only reply path for unexpected errors, including a refused service start
            // rethrown above.
            plugin.mainHandler.post(StartResultReporter(result, flagRef, replyHolder, 3))
        }
    }
}
