package app.tracking;

import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

/**
 * Runs a deferred stop for ownerKey only while the service's active deadline still equals the
 * expectedDeadline captured here. A newer deadline turns this task into a no-op.
 */
public final class TrackingUpdateTask implements Function0<Object> {

    public final long expectedDeadline;
    public final String ownerKey;

    public final PelneTecTrackingService service;

    public TrackingUpdateTask(String ownerKey, PelneTecTrackingService service, long expectedDeadline) {
        this.ownerKey = ownerKey;
        this.service = service;
        this.expectedDeadline = expectedDeadline;
    }

    @Override
    public final Object invoke() {
        String ownerKey = this.ownerKey;
        PelneTecTrackingService service = this.service;
        long expectedDeadline = this.expectedDeadline;
        Unit unit = Unit.INSTANCE;
        // A null ownerKey does nothing and still returns Unit.
        if (ownerKey != null) {
            Long deadline = service.activeDeadline;
            if (deadline != null && deadline == expectedDeadline) {
                service.runDeferredStop(ownerKey);
            }
        }
        return unit;
    }
}
