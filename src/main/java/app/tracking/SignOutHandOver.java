/*
 * Runs one of two sign-out steps on a TrackingCoordinator, guarded by the epoch captured in a
 * SignOutTicket. Kind 0 passes the ticket's owner and generation to
 * CredentialStore.handoverWithDefaults. Any other kind clears stored credentials under the store's
 * lock, checking owner, generation and handover ticket before and after a batch write. It rolls
 * back by dropping the owner key and clearing the running flag. Each path returns a Boolean.
 */
package app.tracking;


import kotlin.jvm.functions.Function0;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class SignOutHandOver implements Function0<Object> {

    public final int kind;
    public final SignOutTicket snapshot;
    public final TrackingCoordinator session;

    public SignOutHandOver(SignOutTicket ticket, TrackingCoordinator coordinator, int i) {
        this.kind = i;
        this.snapshot = ticket;
        this.session = coordinator;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0: {
                SignOutTicket snapshot = this.snapshot;
                TrackingCoordinator coordinator = this.session;
                boolean handoverWithDefaults;
                // A ticket from an older epoch is logged and returns false without touching the
                // store.
                if (snapshot.epoch != coordinator.epoch) {
                    Log.i("TrackingCoordinator", "stale sign-out hand-over ignored");
                    handoverWithDefaults = false;
                } else {
                    handoverWithDefaults = CredentialStore.handoverWithDefaults(coordinator.credentialStore, snapshot.ownerKey, snapshot.sessionGeneration, 1);
                    // The epoch advances whenever the ticket was current, even if the hand-over
                    // returned false. This ticket and any older ones then turn stale.
                    coordinator.epoch++;
                }
                return handoverWithDefaults;
            }
            default: {
                SignOutTicket snapshot = this.snapshot;
                TrackingCoordinator coordinator = this.session;
                boolean z = false;
                // A null snapshot skips the staleness check and clears with no expected owner or
                // generation.
                if (snapshot != null && snapshot.epoch != coordinator.epoch) {
                    Log.i("TrackingCoordinator", "stale sign-out clear ignored");
                } else {
                    coordinator.flushPending();
                    CredentialStore store = coordinator.credentialStore;
                    String expectedOwner = snapshot != null ? snapshot.ownerKey : null;
                    Long expectedGeneration = snapshot != null ? Long.valueOf(snapshot.sessionGeneration) : null;
                    // This handover ticket is compared again after the reads and after the write.
                    // Any change in the store's current ticket aborts the clear.
                    long ticketEpoch = store.issueHandoverTicket("signed_out");
                    synchronized (store) {
                        String ownerKey = null;
                        // Set when the owner's key must be dropped and the running flag cleared.
                        boolean rollBack;
                        try {
                            NativeTrackingSession record = store.readDrainCredential(null);
                            store.readRecoveryOwner();
                            if (record != null) {
                                ownerKey = record.toKey().id();
                            }
                            if (!store.matchesHandover(record, expectedOwner, expectedGeneration) || store.currentTicket().getOffsetMillis() != ticketEpoch) {
                                rollBack = false;
                            } else if (ownerKey != null && !store.keyVault().removeKey(ownerKey)) {
                                store.setRunningFlag(false);
                                rollBack = false;
                            } else {
                                Map map = new LinkedHashMap();
                                for (String key : CredentialStore.RECORD_KEYS) {
                                    map.put(key, null);
                                }
                                LinkedHashMap entries = new LinkedHashMap(map);
                                store.ensureConfigEvidence(record, "", entries);
                                // These puts come after ensureConfigEvidence, so they override any
                                // value it placed under either key.
                                entries.put("running_v2", null);
                                entries.put("recovery_pending_owner", null);
                                // Success needs three things: the write reports true, the drain
                                // credential reads back null, and the ticket is unchanged. Only
                                // then is the key vault cleared, and that result becomes the
                                // return value.
                                if (store.writeAll(entries) && store.readDrainCredential(null) == null && store.currentTicket().getOffsetMillis() == ticketEpoch) {
                                    z = store.keyVault().clear();
                                    rollBack = false;
                                } else {
                                    rollBack = true;
                                }
                            }
                        } catch (Exception exception) {
                            store.keyVault().recordFailure(exception);
                            rollBack = true;
                        }

                        // Rollback runs still under the store lock. It drops the owner's key if
                        // one was read and clears the running flag.
                        if (rollBack) {
                            if (ownerKey != null) {
                                store.keyVault().removeKey(ownerKey);
                            }

                            store.setRunningFlag(false);
                        }
                    }

                    // The epoch moves only after the vault clear returned true. A failed clear
                    // leaves outstanding tickets valid.
                    if (z) {
                        coordinator.epoch = coordinator.epoch + 1;
                    }
                }
                return z;
            }
        }
    }
}
