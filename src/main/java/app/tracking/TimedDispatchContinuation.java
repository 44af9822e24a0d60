package app.tracking;

import app.ops.LambdaAdapter;

// Forwards each write and reports how many bytes left the buffer, also when the write fails.
public final class TimedDispatchContinuation extends okio.ForwardingSink {
    public final LambdaAdapter onDuration;

    public TimedDispatchContinuation(okio.Sink delegate, LambdaAdapter onDuration) {
        super(delegate);
        this.onDuration = onDuration;
    }

    @Override
    public final void write(okio.Buffer node, long nanoseconds) throws java.io.IOException {
        long beginningTimeoutNanos = node.size();
        try {
            delegate().write(node, nanoseconds);
        } finally {
            // Runs in finally, so node.size() before minus after is reported even when the forwarded
            // write throws.
            onDuration.invoke(beginningTimeoutNanos - node.size());
        }
    }
}
