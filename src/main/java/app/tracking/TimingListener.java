package app.tracking;

import java.util.ArrayList;

// Adds a timed attempt per call and stores the response code on the latest one.
public final class TimingListener extends okhttp3.EventListener {
    public final ArrayList segments;

    public TimingListener(ArrayList segments) {
        this.segments = segments;
    }

    @Override
    public final void callStart(okhttp3.Call call) {
        // Each callStart appends a new attempt stamped with wall-clock milliseconds; entries are
        // never removed here.
        HttpAttempt attempt = new HttpAttempt(System.currentTimeMillis());
        segments.add(attempt);
    }

    @Override
    public final void responseHeadersEnd(okhttp3.Call call, okhttp3.Response response) {
        HttpAttempt attempt = (HttpAttempt) kotlin.collections.CollectionsKt.lastOrNull(segments);
        // When no attempt is returned, the response status is dropped.
        if (attempt != null) attempt.setStatus(response.code());
    }
}
