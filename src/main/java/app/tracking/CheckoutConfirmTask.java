/*
 * Answers one Flutter method call for checkout confirmation, running as a Runnable on whatever
 * executor is given it. Several tasks can share one started flag, and whichever runs first claims
 * it and replies; the rest return at once. The reply is success with the payload when empty
 * results are allowed or the pending list is empty, otherwise an error that carries the same
 * payload.
 */
package app.tracking;

import io.flutter.plugin.common.MethodChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

// Delivers the checkout confirmation result once; pending items fail it unless empty results are allowed.
public final class CheckoutConfirmTask implements Runnable {

    /**
     * Shared between the tasks racing for this result; once true, no other task sharing it will
     * reply.
     */
    public final AtomicBoolean started;
    public final boolean allowEmpty;
    public final List pending;
    public final MethodChannel.Result channelResult;
    public final Object payload;

    public CheckoutConfirmTask(
            AtomicBoolean started,
            boolean allowEmpty,
            List pending,
            MethodChannel.Result channelResult,
            Map payload,
            TrackingBridge trackingBridge) {
        this.started = started;
        this.allowEmpty = allowEmpty;
        this.pending = pending;
        this.channelResult = channelResult;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // The atomic claim keeps the channel result from being answered twice when tasks overlap.
        if (!started.compareAndSet(false, true)) {
            return;
        }
        try {
            if (allowEmpty || pending.isEmpty()) {
                channelResult.success(payload);
            } else {
                channelResult.error(
                        "native_tracking_confirm_failed",
                        "Native checkout confirmation could not be completed.",
                        payload);
            }
        } catch (Exception ex) {
            // A failed reply is passed to confirmationFailureMap tagged result_delivery and is not
            // rethrown onto the executing thread.
            TrackingBridge.confirmationFailureMap("result_delivery", ex);
        }
    }
}
