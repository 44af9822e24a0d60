/*
 * Wraps an acquired wake lock with its acquire time and lease length. close releases the lock on
 * the first call only, under the lock's monitor, and records whether the lock had already stopped
 * being held. Each release is written as a JSON event both to the debug log and to the event sink.
 * Errors from releasing or from the sink are swallowed so that closing never fails on them.
 */
package app.tracking;

import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Result;
import kotlin.Unit;

import org.json.JSONException;
import org.json.JSONObject;

// Releases the wake lock at most once and reports the release as a JSON event to the log and the event sink.
public final class WakeLockDeadline implements AutoCloseable {
    public final PowerManager.WakeLock wakeLock;
    public final long acquiredElapsedMs;
    public final long leaseTimeoutMs;
    public final kotlin.jvm.functions.Function1<JSONObject, Unit> eventSink;
    /**
     * Gates close so a second call, even from another thread, does nothing.
     */
    public final AtomicBoolean released = new AtomicBoolean(false);

    public WakeLockDeadline(PowerManager.WakeLock wakeLock, long acquiredElapsedMs, long leaseTimeoutMs, kotlin.jvm.functions.Function1<JSONObject, Unit> eventSink) {
        this.wakeLock = wakeLock;
        this.acquiredElapsedMs = acquiredElapsedMs;
        this.leaseTimeoutMs = leaseTimeoutMs;
        this.eventSink = eventSink;
    }

    /**
     * Builds the event with both elapsed times; heldDurationMs is clamped to 0 through
     * leaseTimeoutMs. For example, acquired at 1000, observed at 7000 with a 5000 lease gives
     * 5000, not 6000.
     */
    public final void logEvent(String event, boolean alreadyExpired) {
        try {
            long observedElapsed = SystemClock.elapsedRealtime();
            JSONObject payload = new JSONObject()
                .put("event", "wake_lock_".concat(event))
                .put("acquiredElapsedMs", acquiredElapsedMs)
                .put("observedElapsedMs", observedElapsed)
                .put("leaseTimeoutMs", leaseTimeoutMs)
                .put("heldDurationMs", kotlin.ranges.RangesKt.coerceIn(observedElapsed - acquiredElapsedMs, 0L, leaseTimeoutMs))
                .put("alreadyExpired", alreadyExpired);
            Log.d("TrackingDeadline", payload.toString());
            try {
                // A throwing sink is caught here, so the log line is written and the caller is not
                // interrupted.
                eventSink.invoke(payload);
                Object outcome = Unit.INSTANCE;
            } catch (Throwable t) {
                Object outcome = kotlin.ResultKt.createFailure(t);
            }
        } catch (JSONException e) {
            // A JSONException leaves unchecked through sneakyThrow without a throws clause.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void close() {
        if (!released.compareAndSet(false, true)) return;
        // Locking on the wake lock keeps the isHeld check and the release from interleaving with
        // other code that locks on it.
        synchronized (wakeLock) {
            // True when the lock is no longer held before this release, for example after a timed
            // hold ran out.
            boolean alreadyExpired = !wakeLock.isHeld();
            if (wakeLock.isHeld()) {
                // A failed release is caught so the release event is still logged.
                try {
                    wakeLock.release();
                    Object outcome = Unit.INSTANCE;
                } catch (Throwable t) {
                    Object outcome = kotlin.ResultKt.createFailure(t);
                }
            }
            logEvent("released", alreadyExpired);
            Unit unit = Unit.INSTANCE;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
