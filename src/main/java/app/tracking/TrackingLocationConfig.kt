/*
 * Holds location settings and turns them into a fused-provider LocationRequest, with value
 * equality so two configs can be compared.
 */
package app.tracking

import com.google.android.gms.location.LocationRequest

class TrackingLocationConfig(
    val displacementMeters: Float,
    val priority: Int,
    val intervalMs: Long,
    val fastestIntervalMs: Long,
) {
    fun toLocationRequest(): LocationRequest {
        // Zero max update age and delay ask for fresh, unbatched fixes, and the request does not
        // wait for an accurate first fix.
        return LocationRequest.Builder(priority, intervalMs)
            .setMinUpdateIntervalMillis(fastestIntervalMs)
            .setMinUpdateDistanceMeters(displacementMeters)
            .setMaxUpdateAgeMillis(0L)
            .setMaxUpdateDelayMillis(0L)
            .setWaitForAccurateLocation(false)
            .build()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrackingLocationConfig) return false
        return priority == other.priority &&
            intervalMs == other.intervalMs &&
            fastestIntervalMs == other.fastestIntervalMs &&
            java.lang.Float.compare(displacementMeters, other.displacementMeters) == 0
    }

    override fun hashCode(): Int {
        var result = priority.hashCode()
        result = result * 31 + intervalMs.hashCode()
        result = result * 31 + fastestIntervalMs.hashCode()
        return result * 31 + displacementMeters.hashCode()
    }

    override fun toString(): String {
        return "TrackingLocationRequest(priority=$priority, intervalMs=$intervalMs, fastestMs=$fastestIntervalMs, displacementM=$displacementMeters)"
    }
}
