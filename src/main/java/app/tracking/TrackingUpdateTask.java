package app.tracking;

import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

/**
 * Runs a deferred stop for sessionId only while the service's active deadline still equals the
 * generation captured here. A newer deadline turns this task into a no-op.
 */
public final class TrackingUpdateTask implements Function0<Object> {

    public final long generation;
    public final String sessionId;

    public final PelneTecTrackingService service;

    public TrackingUpdateTask(String sessionId, PelneTecTrackingService service, long generation) {
        this.sessionId = sessionId;
        this.service = service;
        this.generation = generation;
    }

    @Override
    public final Object invoke() {
        String sessionId = this.sessionId;
        PelneTecTrackingService service = this.service;
        long generation = this.generation;
        Unit unit = Unit.INSTANCE;
        // A null sessionId does nothing and still returns Unit.
        if (sessionId != null) {
            Long deadline = service.activeDeadline;
            if (deadline != null && deadline == generation) {
                service.runDeferredStop(sessionId);
            }
        } else {
            PelneTecTrackingService instance = PelneTecTrackingService.instance;
        }
        return unit;
    }
}
