/*
 * Describes one motion-state change, the next fix interval, and the previous state's time span.
 */
package app.tracking

internal data class MotionTransition(
    val state: MotionState,
    val evidence: String?,
    val fixIntervalMillis: Long,
    val previousState: MotionState,
    val previousStartedAtMillis: Long,
    val previousEndedAtMillis: Long
)
