/*
 * Runs a deferred commit only if nothing moved since it was scheduled. The store's current ticket
 * offset must still equal expectedTimestamp, and the coordinator's pending generation must equal
 * expectedSequence. When both match, it flushes pending work and clears the running flag, and it
 * returns a Boolean telling whether it ran.
 */
package app.tracking;

import kotlin.jvm.functions.Function0;

public final class ConditionalCommitTask implements Function0<Object> {

    public final long expectedSequence;
    public final TrackingCoordinator state;
    public final long expectedTimestamp;

    public ConditionalCommitTask(TrackingCoordinator state, long expectedTimestamp, long expectedSequence) {
        this.state = state;
        this.expectedTimestamp = expectedTimestamp;
        this.expectedSequence = expectedSequence;
    }

    @Override
    public final Object invoke() {
        TrackingCoordinator coordinator = this.state;
        CredentialStore store = coordinator.credentialStore;
        long offset = store.currentTicket().getOffsetMillis();
        long expectedTicket = this.expectedTimestamp;
        boolean z = false;
        if (offset == expectedTicket && coordinator.pendingGeneration.get() == this.expectedSequence) {
            coordinator.flushPending();
            // The owner purge follows only a successful flag change. If setRunningFlag returns
            // false, or no record is stored, the purge is skipped, but the task still returns
            // true.
            if (store.setRunningFlag(false)) {
                NativeTrackingSession record = store.readCredentialOrNull("");
                if (record != null) {
                    coordinator.purgeOwner(record.toKey());
                }
            }
            z = true;
        }
        return z;
    }
}
