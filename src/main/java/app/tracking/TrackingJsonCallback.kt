/*
 * Edits a JSON object for the tracking service in one of three modes chosen by an integer. Mode 0
 * marks the state active for this process with no pause reason and the current motion state, mode
 * 1 stamps the policy version, and any other mode builds and enqueues a snapshot. That last mode
 * reads the JSON first but does its work on the event executor, so it finishes after invoke
 * returns.
 */
package app.tracking

import app.tracking.storage.TrackingStorageHelper
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import org.json.JSONObject

internal class TrackingJsonCallback(
    private val service: PelneTecTrackingService,
    private val mode: Int,
) : (JSONObject) -> Unit {
    override fun invoke(next: JSONObject) {
        when (mode) {
            0 -> {
                service.run {
                    next.put("active", true).put("processId", SessionIds.instanceId)
                        .put("pauseReason", JSONObject.NULL)
                        .put("motionState", motionTracker?.state?.wire ?: MotionState.UNKNOWN.wire)
                }
            }

            1 -> {
                service.run { next.put("policyVersion", policy.policyVersion) }
            }

            else -> {
                service.run {
                    val observedOwnerKey = TrackingStorageHelper.optNonBlankString(next, "ownerKey")
                    val context = captureContext ?: JSONObject()
                    runOnEventExecutor {
                        // A missing or blank ownerKey passes the check; otherwise it must equal
                        // the key of the stored credential, and a credential read that throws is
                        // passed on as null.
                        val ownerValid = observedOwnerKey == null ||
                            observedOwnerKey == sessionKey(
                                runCatching { store.readCredentialOrNull("") }.getOrNull(),
                            )
                        if (ownerValid && trackingActive) {
                            // The cached location is written only when post-fix events are
                            // enabled, otherwise null.
                            context.put("cachedLocation", if (postFixEventsEnabled) location else null)
                                .put("lastLocationError", lastLocationError)
                                .put("lastLocationErrorAt", lastErrorAt)
                                .put("currentIntervalMs", motionTracker?.currentInterval() ?: defaultFixIntervalMs)
                            val enqueued = enqueueSnapshot(context)
                            // Endpoint and batch id are taken from the JSON only when the snapshot
                            // was enqueued; otherwise both are set to null and no upload is
                            // scheduled.
                            uploadEndpoint = if (enqueued) {
                                TrackingStorageHelper.optNonBlankString(next, "authoritativeEndpoint")
                            } else {
                                null
                            }
                            activeBatchId = if (enqueued) {
                                TrackingStorageHelper.optNonBlankString(next, "authoritativeBatchId")
                            } else {
                                null
                            }
                            if (enqueued) scheduleUpload()
                        }
                    }
                }
            }
        }
    }
}
