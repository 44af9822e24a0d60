/*
 * Carries upload-queue counters and the capture status object, and renders them as a JSON status
 * report against a tracking policy. The motion state is derived from the capture object and
 * chooses the flush budget.
 */
package app.tracking

import org.json.JSONObject

data class TrackingQueueSnapshot(
    val pendingPoints: Int,
    val oldestPendingAt: String?,
    val oldestInsertedAt: String?,
    val lastSuccessfulUploadAt: String?,
    val capture: JSONObject,
    val firstPendingId: Long?,
    val firstPendingAgeMs: Long?,
) {
    /**
     * The motion state is read only when capture is active and its processId equals this process's
     * instance id. Otherwise, or for an unrecognised wire value, it is UNKNOWN.
     */
    val motionState: MotionState
        get() = if (
            capture.optBoolean("active") &&
            capture.optString("processId") == SessionIds.instanceId
        ) {
            MotionState.entries.firstOrNull { it.wire == capture.optString("motionState") }
                ?: MotionState.UNKNOWN
        } else MotionState.UNKNOWN

    /**
     * oldestInsertedAt, firstPendingId and firstPendingAgeMs are not written. Missing nullable
     * values become JSON null, and sessionGeneration defaults to 0.
     */
    internal fun toJson(policy: NativeTrackingPolicy, storageBytesFree: Long): JSONObject =
        JSONObject()
            .put("pendingPoints", pendingPoints)
            .put("oldestPendingAt", oldestPendingAt ?: JSONObject.NULL)
            .put("lastSuccessfulUploadAt", lastSuccessfulUploadAt ?: JSONObject.NULL)
            .put("motionState", motionState.wire)
            .put(
                "flushBudgetMs",
                when (motionState) {
                    // Only STATIONARY uses the stationary budget; every other state, UNKNOWN
                    // included, uses the moving budget.
                    MotionState.STATIONARY -> policy.upload.stationaryFlushMs
                    else -> policy.upload.movingFlushMs
                },
            )
            .put("policyVersion", policy.policyVersion)
            .put("storageBytesFree", if (storageBytesFree == Long.MAX_VALUE) JSONObject.NULL else storageBytesFree)
            .put("timeToFirstFixMs", capture.opt("timeToFirstFixMs") ?: JSONObject.NULL)
            .put("sessionGeneration", capture.optLong("sessionGeneration", 0))
}
