/*
 * Value object holding seven upload settings. It takes part in equality and hashing by all seven
 * fields, so two policies with the same numbers count as one in maps and sets and in change
 * checks. toString prints every field by name.
 */
package app.tracking;

// Upload timing, batch size and backoff settings.
public final class UploadPolicy {
    public final long movingFlushMs;
    public final long stationaryFlushMs;
    public final int maxPendingPoints;
    public final int maxPointsPerRequest;
    public final long backoffInitialMs;
    public final long backoffMaxMs;
    public final long drainRequestsPerMinute;

    /**
     * Stores values as given; no ranges are checked here.
     */
    public UploadPolicy(long movingFlushMs, long stationaryFlushMs, int maxPendingPoints, int maxPointsPerRequest, long backoffInitialMs, long backoffMaxMs, long drainRequestsPerMinute) {
        this.movingFlushMs = movingFlushMs;
        this.stationaryFlushMs = stationaryFlushMs;
        this.maxPendingPoints = maxPendingPoints;
        this.maxPointsPerRequest = maxPointsPerRequest;
        this.backoffInitialMs = backoffInitialMs;
        this.backoffMaxMs = backoffMaxMs;
        this.drainRequestsPerMinute = drainRequestsPerMinute;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof UploadPolicy)) return false;
        UploadPolicy that = (UploadPolicy) obj;
        if (this.movingFlushMs != that.movingFlushMs) return false;
        if (this.stationaryFlushMs != that.stationaryFlushMs) return false;
        if (this.maxPendingPoints != that.maxPendingPoints) return false;
        if (this.maxPointsPerRequest != that.maxPointsPerRequest) return false;
        if (this.backoffInitialMs != that.backoffInitialMs) return false;
        if (this.backoffMaxMs != that.backoffMaxMs) return false;
        return this.drainRequestsPerMinute == that.drainRequestsPerMinute;
    }

    @Override
    public final int hashCode() {
        int result = androidx.camera.camera2.pipe.core.c_2.c(Long.hashCode(this.movingFlushMs) * 31, 31, this.stationaryFlushMs);
        result = unnamed.HashCombiner.combine(this.maxPendingPoints, result, 31);
        result = androidx.camera.camera2.pipe.core.c_2.c(androidx.camera.camera2.pipe.core.c_2.c(
                unnamed.HashCombiner.combine(this.maxPointsPerRequest, result, 31), 31, this.backoffInitialMs), 31, this.backoffMaxMs);
        return Long.hashCode(this.drainRequestsPerMinute) + result;
    }

    @Override
    public final String toString() {
        return unnamed.HashCombiner.finish(f.e_2.f("UploadPolicy(movingFlushMs=", this.movingFlushMs, ", stationaryFlushMs=")
                .append(this.stationaryFlushMs)
                .append(", maxPendingPoints=").append(this.maxPendingPoints)
                .append(", maxPointsPerRequest=").append(this.maxPointsPerRequest)
                .append(", backoffInitialMs=").append(this.backoffInitialMs)
                .append(", backoffMaxMs=").append(this.backoffMaxMs)
                .append(", drainRequestsPerMinute="), this.drainRequestsPerMinute, ")");
    }
}
