package actions

import app.tracking.TrackingCoordinator
import java.time.Instant

/**
 * An action run on the tracking store's write thread. Kind 7, the only one built, confirms the
 * active owner's pending check-out as of [timestamp] and returns whether the ledger was updated.
 */
class StoreAction(
    private val kind: Int,
    private val timestamp: Long,
    private val store: TrackingCoordinator,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        else -> {
            val owner = store.credentialStore.readCredentialOrNull("")?.ownerKey
            val ledger = store.credentialStore.checkoutQueue
            // Only a check-out still pending is confirmed; any other state is left as it is.
            owner != null && ledger.pendingCheckout(owner) != null &&
                ledger.markConfirmed(owner, Instant.ofEpochMilli(timestamp).toString())
        }
    }
}
