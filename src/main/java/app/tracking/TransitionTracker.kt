package app.tracking

import app.tracking.MotionState.MOVING
import app.tracking.MotionState.STATIONARY
import app.tracking.MotionState.UNKNOWN

/** The motion-state machine with the stationary time-backoff ladder. */
internal class TransitionTracker(private val unknownIntervalMs: Long, private var policy: CapturePolicy) {
    var capturePolicy: CapturePolicy
        get() = policy
        set(value) { policy = value }
    /** Clock for all ladder arithmetic; [clock] is used when it is absent. */
    private val fixClock: (() -> Long)? = ElapsedRealtimeFunction

    private val clock = CurrentTimeSource

    var state: MotionState = UNKNOWN

    /**
     * stateSinceMs uses clock(), not readTimeMs(), so transition times and the backoff ladder may
     * run on different clocks.
     */
    private var stateSinceMs: Long = clock()
    private var samplesSinceMove: Int = 0

    // Anchor of the stationary backoff ladder in readTimeMs() time; re-armed on every state change.
    var nextIntervalMs: Long = readTimeMs()

    var pendingLatencyMs: Double? = null

    var pendingAccuracy: Double? = null

    var pendingDistance: Double? = null

    /** Capture interval for the next fix: the moving cadence while moving, the backoff ladder while stationary,
     *  and the unknown-state interval before settling. */
    fun currentInterval(): Long = when (state) {
        MOVING -> policy.movingIntervalMs
        STATIONARY -> backoffInterval(readTimeMs())
        UNKNOWN -> unknownIntervalMs
    }

    fun readTimeMs(): Long = fixClock?.invoke() ?: clock()

    /** The stationary interval at [nowMs]: doubles for each full interval elapsed since the ladder anchor,
     *  capped at the stationary maximum. */
    fun backoffInterval(nowMs: Long): Long {
        val base = policy.stationaryIntervalMs
        var delay = base
        val deadline = policy.stationaryMaxIntervalMs
        var remaining = nowMs - nextIntervalMs
        // E.g. base 60000, max 480000, 200000 ms elapsed: 60000 and 120000 fit, giving 240000. A
        // negative elapsed time returns base.
        while (remaining >= delay && delay < deadline) {
            remaining -= delay
            delay *= 2
        }
        // Also caps a base that already starts above the maximum.
        return delay.coerceAtMost(deadline)
    }

    /** Moves to [state]; returns the transition, or null if the state is unchanged. */
    fun transition(state: MotionState, evidence: String?): MotionTransition? {
        if (state == this.state) return null
        val now = clock()
        val previousState = this.state
        val previousStartedAtMs = stateSinceMs
        // State is updated and the ladder re-armed before currentInterval(), so the returned
        // interval belongs to the new state and starts at base.
        this.state = state
        stateSinceMs = now
        nextIntervalMs = readTimeMs() // arm the stationary backoff ladder starting now.
        // The sample count resets only on entering MOVING.
        if (state == MOVING) samplesSinceMove = 0
        return MotionTransition(
            state = state,
            evidence = evidence,
            fixIntervalMillis = currentInterval(),
            previousState = previousState,
            previousStartedAtMillis = previousStartedAtMs,
            previousEndedAtMillis = now
        )
    }
}
