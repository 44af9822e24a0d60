/*
 * Applies a fetched policy snapshot to the tracking service, and does nothing when the owner key,
 * epoch or stored credential no longer match those captured for the fetch. On a match it swaps the
 * policy, prunes quarantine and owner state under the new policy, logs an event, then re-arms
 * location requests, the stationary timeout and any pending fix deadline before scheduling an
 * upload.
 */
package app.tracking

import app.tracking.storage.TrackingStorageHelper
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import org.json.JSONObject
import android.os.SystemClock

internal class PolicyRefreshTask(
    private val service: PelneTecTrackingService,
    private val ownerKey: String?,
    private val expectedEpoch: Long,
    private val result: NativePolicySnapshot,
    private val session: NativeTrackingSession,
) : () -> Any? {
    override fun invoke(): Any? {
        val service = this.service
        val ownerKey = this.ownerKey
        val expectedEpoch = this.expectedEpoch
        val result = this.result
        val session = this.session
        service.run {
            if (this.ownerKey != ownerKey || expectedEpoch != epoch ||
                ownerKey != sessionKey(store.readCredentialOrNull(""))
            ) {
                return@run
            }
            // The old policy is kept because the pending fix deadline is rebased from its
            // stationary fix spacing below.
            val previous = policy
            policy = result.policy
            TrackingStorageHelper.pruneQuarantine(db, session.ownerKey, policy.retention)
            updateStorageState()
            captureContext = TrackingStorageHelper.updateOwnerState(
                db,
                session.ownerKey,
                TrackingJsonCallback(this, 1),
            )
            recordEvent(
                "native_policy_refresh",
                "info",
                JSONObject().put("outcome", result.policyFetchOutcome)
                    .put("policyVersion", policy.policyVersion),
            )
            motionTracker?.capturePolicy = policy.capture
            requestLocationUpdates(motionTracker?.currentInterval() ?: defaultFixIntervalMs)
            scheduleStationaryTimeout()
            fixDeadlineElapsedMs?.let { deadline ->
                mainHandler.removeCallbacks(fixTickRunnable)
                // Shifts the deadline by the change in spacing: a deadline of 100000 ms with old
                // spacing 60000 and new 30000 becomes 70000.
                val nextDeadline = deadline - previous.capture.stationaryFreshFixEveryMs +
                    policy.capture.stationaryFreshFixEveryMs
                fixDeadlineElapsedMs = nextDeadline
                // If the shifted deadline is already past, the tick is posted at once instead of
                // with a negative delay.
                val remaining = nextDeadline - SystemClock.elapsedRealtime()
                mainHandler.postDelayed(fixTickRunnable, remaining.coerceAtLeast(0L))
            }
            mainHandler.post(TrackingServiceAction(this, 3))
            scheduleUpload()
        }
        return Unit
    }
}
