package app.tracking;

import app.ops.LambdaAdapter;

// Forwards each write and reports how many bytes left the buffer, also when the write fails.
public final class TimedDispatchContinuation extends Q6.h_2 {
    public final LambdaAdapter onDuration;

    public TimedDispatchContinuation(Q6.n_2 delegate, LambdaAdapter onDuration) {
        super(delegate);
        this.onDuration = onDuration;
    }

    @Override
    public final void I(long nanoseconds, Q6.d_2 node) {
        long beginningTimeoutNanos = node.k;
        try {
            j_2.I(nanoseconds, node);
        } finally {
            // Runs in finally, so node.k before minus after is reported even when the forwarded
            // write throws.
            onDuration.invoke(beginningTimeoutNanos - node.k);
        }
    }
}
