package app.tracking;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ties a tracking task to a flag that starts true.
 */
public final class ReleaseGuard {
    public final TrackingTask policy;
    public final AtomicBoolean active;

    public ReleaseGuard(TrackingTask policy) {
        this.policy = policy;
        // Starts true; turning it off is left to callers.
        this.active = new AtomicBoolean(true);
    }
}
