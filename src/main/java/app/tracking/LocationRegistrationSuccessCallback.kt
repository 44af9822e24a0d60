/*
 * Runs after location-update registration succeeds and decides whether the start attempt may go
 * live. It first checks that the attempt's generation is still current and that the stored
 * credential still matches the owner and attendance record. It then checks policy and capture
 * settings. Either failure reports a not-applied result to TrackingStartRegistry and detaches the
 * callback. On success it records the callback and request on the shared service state, draws a
 * capture context, queues a pending capture and only then confirms the start request. After that
 * it starts motion-driven updates and arms the optional wake-ups, the watchdog and the health
 * loop.
 */
package app.tracking

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.WorkManager
import app.tracking.health.HealthUtils
import app.tracking.storage.TrackingStorageHelper
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import com.pelnetec.pelnetec_mobile.tracking.TrackingWakeReceiver
import org.json.JSONObject

/**
 * Holds values captured when the attempt began; invoke compares them with live service state, so a
 * stale instance only cleans up after itself.
 */
internal class LocationRegistrationSuccessCallback(
    private val service: PelneTecTrackingService,
    private val generation: Long,
    private val authorisationCheck: () -> Boolean,
    private val ownerKey: String?,
    private val attendanceRecordId: String?,
    private val requestId: String?,
    private val locationCallback: LocationBatchCallback,
    private val locationConfig: TrackingLocationConfig,
    private val session: NativeTrackingSession,
) : () -> Unit {
    override fun invoke() {
        val currentCredential = service.store.readCredentialOrNull("")
        val generationCurrent = service.coordinator.isGenerationCurrent(generation)
        // Authorisation needs all three to hold: the check lambda returns true, the current
        // credential's storage key equals ownerKey, and its attendance record equals
        // attendanceRecordId.
        val authorised = authorisationCheck() &&
            currentCredential?.toKey()?.toStorageKey() == ownerKey &&
            currentCredential?.attendanceRecordId == attendanceRecordId
        // The generation check takes precedence: a superseded attempt reports superseded_attempt
        // and SUPERSEDED even when authorisation was also lost.
        if (!generationCurrent || !authorised) {
            val payload = JSONObject()
                .put(
                    "reason",
                    if (!generationCurrent) {
                        "superseded_attempt"
                    } else {
                        "authorisation_lost"
                    },
                )
                .put("storeFault", service.store.currentFault().name)
            service.recordEvent("service_start_abandoned", "warning", payload)
            TrackingStartRegistry.complete(
                requestId,
                applied = false,
                blockReason = if (!generationCurrent) {
                    TrackingStopReason.SUPERSEDED
                } else {
                    TrackingStopReason.CLOSING_IN_PROGRESS
                },
            )
            service.removeLocationCallback(locationCallback, "abandoned_attempt")
            // Tracking is stopped only while this generation is still current, so a superseded
            // attempt leaves the newer generation's tracking alone.
            if (generationCurrent) {
                service.stopTracking("start_unauthorised", generation, null)
            }
            return
        }
        val executor = service.eventExecutor
        val policyBlockReason = service.policy.blockReason(
            appVersionCode = HealthUtils.getVersionCodeLong(service),
        )
        val locationStatus = CaptureSettingsProvider.getInstance(service).snapshot()
        // The reason comes from the policy block reason, else the settings' required step, else
        // "locationAccuracy". For example, no policy block and requiredStep "preciseLocation"
        // pauses with "preciseLocation". Capture is paused here rather than stopped.
        if (policyBlockReason != null || !locationStatus.isReady) {
            val reason = policyBlockReason ?: locationStatus.requiredStep ?: "locationAccuracy"
            service.removeLocationCallback(locationCallback, "capture_admission_changed")
            service.pauseCapture(reason)
            TrackingStartRegistry.complete(
                requestId,
                applied = false,
                blockReason = when {
                    policyBlockReason == "app_update_required" -> TrackingStopReason.APP_UPDATE_REQUIRED
                    policyBlockReason == "tracking_disabled" -> TrackingStopReason.TRACKING_DISABLED
                    locationStatus.requiredStep == "preciseLocation" -> TrackingStopReason.PRECISE_LOCATION
                    else -> TrackingStopReason.LOCATION_ACCURACY
                },
            )
            return
        }
        // These service fields are set only after both checks pass, so an abandoned attempt never
        // becomes the registered callback.
        service.locationUpdates = locationCallback
        service.locationUpdatesRegistered = true
        service.locationRequest = locationConfig
        // The owner state keyed by this session is updated with the capture authorisation. The
        // resulting context is stored on the service, then persisted and published through the
        // event executor in that order of submission.
        val captureContext = TrackingStorageHelper.updateOwnerState(
            service.db,
            session.toKey(),
        ) { service.applyCaptureAuthorisation(this) }
        service.captureContext = captureContext
        service.runOnEventExecutor { service.persistRuntimeState(session, captureContext) }
        service.runOnEventExecutor(service::publishRuntimeState)
        val context = service.captureContext
        if (context != null) {
            // Without a non-blank captureSessionId, no source is stamped and no pending capture is
            // queued.
            val captureSession = TrackingStorageHelper.optNonBlankString(context, "captureSessionId")
            if (captureSession != null) {
                // The registered callback stamps its fixes with the session drawn just now.
                locationCallback.source = captureSession
                val coordinator = service.coordinator
                val key = session.toKey()
                // The pending capture records the coordinator's current sequence value as its
                // revision and a sequence snapshot for the owner's storage key. A null
                // attendanceRecordId becomes an empty record.
                val ownerEpoch = coordinator.sequence.get()
                val pendingAdmission = PendingCapture(
                    owner = key,
                    record = attendanceRecordId.orEmpty(),
                    generation = generation,
                    captureId = captureSession,
                    revision = ownerEpoch,
                    erasure = OwnerSequences.snapshotFor(key.toStorageKey()),
                )
                // The admission is stored as the coordinator's pending capture before completion
                // is posted, so the posted task sees the same value already set.
                coordinator.pendingCapture.set(pendingAdmission)
                coordinator.postToExecutor { coordinator.completeCapture(pendingAdmission) }
            }
        }

        // A start request nobody waits for any more means the registration came too late
        val delivered = TrackingStartRegistry.complete(requestId, applied = true, blockReason = null)
        // A null requestId means no caller is waiting, so the result of complete is ignored. When
        // a caller did wait but delivery fails, tracking is stopped rather than left running.
        if (requestId != null && !delivered) {
            service.recordEvent("service_start_abandoned", "warning", JSONObject().put("reason", "late_registration_success"))
            service.stopTracking("late_registration_success", generation, null)
            return
        }

        service.syncMotionState()
        // The fix interval comes from the motion tracker when there is one, otherwise from the
        // default interval.
        service.requestLocationUpdates(
            service.motionTracker?.currentInterval() ?: service.defaultFixIntervalMs,
        )
        service.scheduleStationaryTimeout()
        // When the device is already stationary and no deadline is pending, the deadline is set
        // stationaryFreshFixEveryMs ahead on the elapsed-realtime clock and the tick is posted
        // with the same delay. An existing deadline prevents scheduling it twice.
        if (service.motionTracker?.state == MotionState.STATIONARY &&
            service.fixDeadlineElapsedMs == null
        ) {
            service.fixDeadlineElapsedMs =
                SystemClock.elapsedRealtime() + service.policy.capture.stationaryFreshFixEveryMs
            service.mainHandler.postDelayed(
                service.fixTickRunnable,
                service.policy.capture.stationaryFreshFixEveryMs,
            )
        }
        val appContext = service.applicationContext
        // Either fine or coarse location permission is enough to arm this. A missing permission is
        // reported to SurvivalArmer and does not abort the start.
        if (DeviceState.isPolicyFlagEnabled(appContext, "pendingIntentResurrection")) {
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                SurvivalArmer.reportArmFailure(appContext, "location_pending_intent", false, "no_location_permission")
            } else {
                // Balanced-power updates delivered to the wake receiver
                val lowPowerRequest = LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 900_000L)
                    .setMinUpdateIntervalMillis(900_000L)
                    .setWaitForAccurateLocation(false)
                    .build()
                // Exceptions thrown while building or requesting are reported by class name. The
                // asynchronous outcome goes to armWhenReady as the returned task.
                try {
                    val fusedClient: FusedLocationProviderClient =
                        LocationServices.getFusedLocationProviderClient(appContext)
                    val broadcast = PendingIntent.getBroadcast(
                        appContext,
                        42021,
                        Intent(appContext, TrackingWakeReceiver::class.java)
                            .setAction("com.pelnetec.pelnetec_mobile.tracking.WAKE_LOCATION"),
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // From Android 12 (S) a PendingIntent must declare its mutability;
                            // mutable lets the system add location results to the broadcast
                            // intent.
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                        } else {
                            PendingIntent.FLAG_UPDATE_CURRENT
                        },
                    )
                    SurvivalArmer.armWhenReady(
                        appContext,
                        "location_pending_intent",
                        true,
                        fusedClient.requestLocationUpdates(lowPowerRequest, broadcast),
                    )
                } catch (e: Exception) {
                    SurvivalArmer.reportArmFailure(appContext, "location_pending_intent", false, e.javaClass.simpleName)
                }
            }
        }
        // Activity transitions are armed when either of the two policy flags is on.
        if (DeviceState.isPolicyFlagEnabled(appContext, "pendingIntentResurrection") ||
            DeviceState.isPolicyFlagEnabled(appContext, "motionStateMachine")
        ) {
            // The runtime check applies only from Android 10 (Q), where ACTIVITY_RECOGNITION
            // became a runtime permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACTIVITY_RECOGNITION) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                SurvivalArmer.reportArmFailure(appContext, "activity_transitions", false, "no_ar_permission")
            } else {
                // Enter and exit transitions for each tracked activity type
                val transitions = listOf(
                    DetectedActivity.STILL,
                    DetectedActivity.IN_VEHICLE,
                    DetectedActivity.ON_BICYCLE,
                    DetectedActivity.WALKING,
                    DetectedActivity.RUNNING,
                ).flatMap { activityType ->
                    listOf(
                        ActivityTransition.ACTIVITY_TRANSITION_ENTER,
                        ActivityTransition.ACTIVITY_TRANSITION_EXIT,
                    ).map { transition ->
                        ActivityTransition.Builder()
                            .setActivityType(activityType)
                            .setActivityTransition(transition)
                            .build()
                    }
                }
                try {
                    val client: ActivityRecognitionClient = ActivityRecognition.getClient(appContext)
                    // Five activity types, each with enter and exit, give ten transitions.
                    val transitionRequest = ActivityTransitionRequest(transitions)
                    val broadcast = PendingIntent.getBroadcast(
                        appContext,
                        42022,
                        Intent(appContext, TrackingWakeReceiver::class.java)
                            .setAction("com.pelnetec.pelnetec_mobile.tracking.WAKE_ACTIVITY"),
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                        } else {
                            PendingIntent.FLAG_UPDATE_CURRENT
                        },
                    )
                    SurvivalArmer.armWhenReady(
                        appContext,
                        "activity_transitions",
                        true,
                        client.requestActivityTransitionUpdates(transitionRequest, broadcast),
                    )
                } catch (e: Exception) {
                    SurvivalArmer.reportArmFailure(appContext, "activity_transitions", false, e.javaClass.simpleName)
                }
            }
        }
        val watchdogEnabled = DeviceState.isPolicyFlagEnabled(appContext, "watchdog")
        // Watchdog scheduling failures must not block capture start
        try {
            if (watchdogEnabled) {
                // KEEP leaves an already enqueued watchdog as it is; with the flag off, any
                // existing watchdog is cancelled.
                WorkManager.getInstance(appContext.applicationContext).enqueueUniquePeriodicWork(
                    "kf_native_tracking_watchdog",
                    ExistingPeriodicWorkPolicy.KEEP,
                    TrackingWatchdogRequestBuilder().build(),
                )
            } else {
                WorkManager.getInstance(appContext.applicationContext).cancelUniqueWork("kf_native_tracking_watchdog")
            }
        } catch (ignored: Throwable) {
        }
        // The armed state follows the flag, whether or not the scheduling above threw.
        DeviceState.setArmed(appContext, "watchdog", watchdogEnabled)
        // Removing before posting leaves at most one pending health run queued from this path.
        service.mainHandler.removeCallbacks(service.healthRunnable)
        service.mainHandler.post(service.healthRunnable)
        // The queue flush is the last task submitted to the event executor in this method.
        service.runOnEventExecutor(service::flushQueue)
    }
}
