/*
 * Pairs an elapsed-realtime deadline with a shared stop flag. Because elapsedRealtime counts time
 * in deep sleep and ignores wall-clock changes, the deadline holds across clock adjustments.
 */
package app.tracking;

import java.util.concurrent.atomic.AtomicBoolean;

public final class LeaseHandle {
    public final long deadlineElapsedMs;
    /**
     * Shared flag, so stopping elsewhere expires this handle at once.
     */
    public final AtomicBoolean stopped;

    public LeaseHandle(long deadlineElapsedMs, AtomicBoolean stopped) {
        this.deadlineElapsedMs = deadlineElapsedMs;
        this.stopped = stopped;
    }

    // Over once stopped or once its elapsed-realtime deadline has passed.
    public boolean expired() {
        return stopped.get() || android.os.SystemClock.elapsedRealtime() >= deadlineElapsedMs;
    }
}
