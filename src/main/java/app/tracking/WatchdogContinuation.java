/*
 * Holds the suspended state of the worker's doWork run so it can pick up where it left off after
 * suspending.
 */
package app.tracking;

import com.pelnetec.pelnetec_mobile.tracking.TrackingWatchdogWorker;

// Continuation state for the worker's suspending watchdog run.
public final class WatchdogContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object result;
    public int label;
    public final TrackingWatchdogWorker worker;

    public WatchdogContinuation(TrackingWatchdogWorker worker, kotlin.coroutines.Continuation<Object> completion) {
        super(completion);
        this.worker = worker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the sign bit of label before re-entering doWork with this continuation, the Kotlin
        // coroutine marker that tells a resumption from a fresh call.
        this.label |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }
}
