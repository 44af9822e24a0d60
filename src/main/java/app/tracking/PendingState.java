/*
 * Holds the collaborators and mutable pending-operation fields of one tracking operation: a token,
 * an optional deadline and a timestamp. Only reset is synchronized; the public fields themselves
 * are read and written without the lock.
 */
package app.tracking;

import app.platform.PlatformProbe;

public final class PendingState {
    public final TrackingServiceAction cleanup;
    public final PlatformProbe clock;
    public String pendingToken;
    public Long pendingDeadline;
    public long pendingTimestamp;
    public final TrackingServiceAction failureAction;
    public final TrackingServiceAction retryAction;
    public final ServiceLambda store;

    public PendingState(
            PlatformProbe clock,
            ServiceLambda store,
            TrackingServiceAction cleanup,
            TrackingServiceAction retryAction,
            TrackingServiceAction failureAction) {
        SharedInstance defaults = SharedInstance.INSTANCE;
        this.clock = clock;
        this.store = store;
        this.cleanup = cleanup;
        this.retryAction = retryAction;
        this.failureAction = failureAction;
    }

    /**
     * Runs cleanup before clearing token and deadline. If cleanup throws, both fields stay set,
     * and pendingTimestamp is never cleared here.
     */
    public final synchronized void reset() {
        this.cleanup.invoke();
        this.pendingToken = null;
        this.pendingDeadline = null;
    }
}
