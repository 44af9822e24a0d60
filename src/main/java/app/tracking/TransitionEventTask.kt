package app.tracking

import android.os.SystemClock
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService

/**
 * One activity transition fed to the motion state machine, before the wake admission's deadline
 * and while the generation it was submitted under is still current. The check that admitted it
 * may have finished by now: that doesn't drop it.
 */
internal class TransitionEventTask(
    private val admission: LeaseHandle,
    private val generation: Long,
    private val service: PelneTecTrackingService,
    private val activityType: Int,
    private val transitionType: Int,
) : Runnable {
    override fun run() {
        if (SystemClock.elapsedRealtime() >= admission.deadlineElapsedMs) return
        if (generation != service.sessionGeneration || !service.trackingActive) return
        // Entering still means stationary; entering any travel mode means moving. Exits are
        // followed by the enter of the next activity, so they change nothing.
        if (transitionType != ActivityTransition.ACTIVITY_TRANSITION_ENTER) return
        val state = if (activityType == DetectedActivity.STILL) MotionState.STATIONARY else MotionState.MOVING
        val tracker = service.motionTracker ?: return
        if (tracker.transition(state, "activity_transition") == null) return
        service.mainHandler.post {
            service.requestLocationUpdates(tracker.currentInterval())
            service.scheduleStationaryTimeout()
        }
        service.syncMotionState()
    }
}
