/*
 * Tuning values for location capture, with defaults. It holds millisecond intervals and timeouts
 * for the moving and stationary states, plus metre thresholds for the distance filter and accuracy
 * bounds.
 */
package app.tracking

data class CapturePolicy(
    val priority: String = "high",
    val movingIntervalMs: Long = 10_000L,
    val movingFastestMs: Long = 5_000L,
    val stationaryIntervalMs: Long = 60_000L,
    val stationaryMaxIntervalMs: Long = 5 * 60_000L,
    val stationaryFreshFixEveryMs: Long = 5 * 60_000L,
    val arrivalFixTimeoutMs: Long = 30_000L,
    val distanceFilterM: Double = 5.0,
    val accuracyBoundMovingM: Double = 50.0,
    val accuracyBoundStationaryM: Double = 100.0
)
