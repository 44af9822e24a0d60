package app.tracking;

import app.ops.LambdaAdapter;

// Request body that writes the upstream body through a sink reporting the bytes of each write.
public final class TimedSourceWrapper extends A6.C_2 {
    public final A6.C_2 upstream;
    public final LambdaAdapter onBytes;

    public TimedSourceWrapper(A6.C_2 upstream, LambdaAdapter onBytes) {
        this.upstream = upstream;
        this.onBytes = onBytes;
    }

    @Override
    public final long a() {
        // a() and b() pass straight to upstream; only c wraps the sink.
        return upstream.a();
    }

    @Override
    public final A6.v b() {
        return upstream.b();
    }

    @Override
    public final void c(Q6.n_2 sink) {
        TimedDispatchContinuation timedSink = new TimedDispatchContinuation(sink, onBytes);
        Q6.n_2 bufferedTimedSink = new Q6.n_2(timedSink);
        upstream.c(bufferedTimedSink);
        // Flushed before returning so nothing upstream wrote stays held in bufferedTimedSink.
        bufferedTimedSink.flush();
    }
}
