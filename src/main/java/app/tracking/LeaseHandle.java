package app.tracking;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LeaseHandle {
    public final long startedAt;
    public final AtomicBoolean stopped;

    /**
     * Stores the given AtomicBoolean itself, so a stop set elsewhere shows here.
     */
    public LeaseHandle(long startedAt, AtomicBoolean stopped) {
        this.startedAt = startedAt;
        this.stopped = stopped;
    }
}
