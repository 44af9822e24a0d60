/*
 * Deferred task that applies a CaptureRevocation to a TrackingCoordinator and returns Unit. Kind 0
 * only applies the revocation. Any other kind then also clears the store's running flag, so the
 * flag drops only after applyRevocation returns without throwing.
 */
package app.tracking;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class CoordinatorStopTask implements Function0<Object> {

    public final int kind;
    public final TrackingCoordinator state;
    public final CaptureRevocation token;

    public CoordinatorStopTask(TrackingCoordinator coordinator, CaptureRevocation pending, int i) {
        this.kind = i;
        this.state = coordinator;
        this.token = pending;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.state.applyRevocation(this.token);
                return Unit.INSTANCE;
            default:
                TrackingCoordinator coordinator = this.state;
                coordinator.applyRevocation(this.token);
                coordinator.credentialStore.setRunningFlag(false);
                return Unit.INSTANCE;
        }
    }
}
