package app.tracking;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LeaseHandle {
    public final long deadlineElapsedMs;
    public final AtomicBoolean stopped;

    /**
     * Stores the given AtomicBoolean itself, so a stop set elsewhere shows here.
     */
    public LeaseHandle(long deadlineElapsedMs, AtomicBoolean stopped) {
        this.deadlineElapsedMs = deadlineElapsedMs;
        this.stopped = stopped;
    }
}
