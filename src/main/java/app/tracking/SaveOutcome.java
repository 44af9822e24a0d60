/*
 * Reasons a save either succeeded or was refused.
 */
package app.tracking;

public enum SaveOutcome {
    SAVED, NO_IDENTITY, BLOCKED_BY_RECOVERY_PENDING,
    STORE_UNUSABLE,
    OWNER_MISMATCH,
    UNTRUSTED_ORIGIN,
    SUPERSEDED,
}
