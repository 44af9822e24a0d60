/*
 * Lets one thread record why something stopped and others wait on the latch for it.
 */
package app.tracking;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

// Latch that keeps the first reason it is completed with.
public final class OnceResult {
    public static final ConcurrentHashMap registry = new ConcurrentHashMap<>();
    public static volatile C.d_2 lookup = new C.d_2(8);
    public final CountDownLatch latch = new CountDownLatch(1);
    public volatile boolean completed;
    public volatile TrackingStopReason stopReason;

    public OnceResult(String calendarUserKey) {
    }

    /**
     * Synchronized: the first call stores the reason and releases the latch, returning true; later
     * calls change nothing and return false. The reason is written before countDown, so waiters
     * see it.
     */
    public final synchronized boolean complete(TrackingStopReason reason) {
        if (completed) return false;
        stopReason = reason;
        completed = true;
        latch.countDown();
        return true;
    }
}
