package app.tracking;

import app.ops.LambdaAdapter;

// Request body that writes the upstream body through a sink reporting the bytes of each write.
public final class TimedSourceWrapper extends okhttp3.RequestBody {
    public final okhttp3.RequestBody upstream;
    public final LambdaAdapter onBytes;

    public TimedSourceWrapper(okhttp3.RequestBody upstream, LambdaAdapter onBytes) {
        this.upstream = upstream;
        this.onBytes = onBytes;
    }

    @Override
    public final long contentLength() throws java.io.IOException {
        // contentLength() and contentType() pass straight to upstream; only writeTo wraps the sink.
        return upstream.contentLength();
    }

    @Override
    public final okhttp3.MediaType contentType() {
        return upstream.contentType();
    }

    @Override
    public final void writeTo(okio.BufferedSink sink) throws java.io.IOException {
        TimedDispatchContinuation timedSink = new TimedDispatchContinuation(sink, onBytes);
        okio.BufferedSink bufferedTimedSink = new okio.RealBufferedSink(timedSink);
        upstream.writeTo(bufferedTimedSink);
        // Flushed before returning so nothing upstream wrote stays held in bufferedTimedSink.
        bufferedTimedSink.flush();
    }
}
