/*
 * Derives the credential-store key names for one owner's shift state; each key is built by key()
 * from the owner's storage key and a fixed suffix.
 */
package keys

import app.tracking.Credentials

/** The per-owner shift keys of the credential store, all under `shift_<owner>_`. */
object PersistentMap {
    /**
     * The owner part comes from toStorageKey(), so owners with equal storage keys share every
     * entry.
     */
    private fun key(owner: Credentials, name: String) = "shift_${owner.toStorageKey()}_$name"

    @JvmStatic fun ownerLifecycleKey(owner: Credentials) = key(owner, "lifecycle")
    /**
     * Returns the same string as ownerLifecycleKey, so both name one stored entry.
     */
    @JvmStatic fun statusKey(owner: Credentials) = ownerLifecycleKey(owner)
    @JvmStatic fun pendingCheckoutKey(owner: Credentials) = key(owner, "pending_checkout")
    /**
     * Alias of pendingCheckoutKey; both resolve to one entry.
     */
    @JvmStatic fun ownerPendingKey(owner: Credentials) = pendingCheckoutKey(owner)
    @JvmStatic fun checkoutRecordKey(owner: Credentials) = key(owner, "checkout_record")
    @JvmStatic fun blockedGenerationKey(owner: Credentials) = key(owner, "blocked_generation")
    @JvmStatic fun clearedKey(owner: Credentials) = key(owner, "cleared")
    @JvmStatic fun ownerRunningKey(owner: Credentials) = key(owner, "running")
    @JvmStatic fun ownerRecoveryKey(owner: Credentials) = key(owner, "recovery")
    @JvmStatic fun ownerConfirmedKey(owner: Credentials) = key(owner, "confirmation")
    @JvmStatic fun confirmedAtKey(owner: Credentials) = key(owner, "confirmed_at")
}
