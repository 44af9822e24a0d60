package app.tracking;

import java.util.ArrayList;

// Adds a timed attempt per call and stores the response code on the latest one.
public final class TimingListener extends A6.m_2 {
    public final ArrayList segments;

    public TimingListener(ArrayList segments) {
        this.segments = segments;
    }

    @Override
    public final void a(E6.o_2 call) {
        // Each call to a appends a new attempt stamped with wall-clock milliseconds; entries are
        // never removed here.
        TrackingHttpAttempt attempt = new TrackingHttpAttempt(System.currentTimeMillis());
        segments.add(attempt);
    }

    @Override
    public final void b(E6.o_2 call, A6.E_2 response) {
        TrackingHttpAttempt attempt = (TrackingHttpAttempt) Q5.m_2.R0(segments);
        // When no attempt is returned, the response status is dropped.
        if (attempt != null) attempt.status = response.m;
    }
}
