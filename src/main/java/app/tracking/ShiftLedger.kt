package app.tracking

import keys.PersistentMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The shift ledger of one credential store: lifecycle status, pending check-out, check-out record
 * and confirmation per owner, and the tickets that guard writes to them.
 */
class ShiftLedger(val store: CredentialStore) {

    /** A serialized list; `value` is null for an empty one, which removes the key. */
    class SerializedList(val value: String?)

    fun serializeList(items: List<String>): SerializedList =
        SerializedList(if (items.isEmpty()) null else JSONArray(items).toString())

    fun parseList(raw: String?): List<String> =
        runCatching { JSONArray(raw ?: return emptyList()).let { a -> (0 until a.length()).map { a.getString(it) } } }
            .getOrDefault(emptyList())

    fun status(owner: Credentials): String? = store.getString(PersistentMap.statusKey(owner))

    fun stateOf(owner: Credentials): String? = status(owner)

    /** True while the owner's pending check-out is the one the server blocked. */
    fun isSuspended(owner: Credentials): Boolean {
        val blocked = store.getString(PersistentMap.blockedGenerationKey(owner))?.toLongOrNull() ?: return false
        return pendingCheckout(owner)?.generation == blocked
    }
    /** The owner's shift has reached a terminal state, so nothing of it is left to drain. */
    fun isComplete(owner: Credentials): Boolean = status(owner) in CredentialStore.TERMINAL_STATES

    fun checkoutRecordId(owner: Credentials): String? = store.getString(PersistentMap.checkoutRecordKey(owner))

    fun pendingCheckout(owner: Credentials): PendingCheckout? {
        val raw = store.getString(PersistentMap.pendingCheckoutKey(owner)) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            PendingCheckout(
                json.getString("ownerKey"), json.getString("attendanceRecordId"), json.getLong("generation"),
                json.getDouble("lat"), json.getDouble("lng"),
                json.optString("photoUrl").takeUnless { json.isNull("photoUrl") },
                json.optString("recordedAt").takeUnless { json.isNull("recordedAt") },
                json.optString("storeNamespace").takeUnless { json.isNull("storeNamespace") },
            )
        }.getOrNull()
    }

    /** The owner's ledger state as a ticket, or null when the owner has no lifecycle. */
    fun issueTicket(owner: Credentials, epoch: Long): OperationTicket? {
        val lifecycle = status(owner) ?: return null
        val pending = pendingCheckout(owner)
        return OperationTicket(
            owner, epoch, lifecycle, pending?.attendanceRecordId ?: checkoutRecordId(owner), pending?.generation,
            store.getString(PersistentMap.ownerConfirmedKey(owner)), store.namespace,
        )
    }

    /** True while the ledger still reads exactly as when [ticket] was issued. */
    fun isConfirmable(ticket: OperationTicket): Boolean =
        issueTicket(ticket.owner, ticket.epoch)?.copy(storeNamespace = ticket.storeNamespace) == ticket

    fun validate(ticket: OperationTicket): Boolean = isConfirmable(ticket)

    /** The check-out is confirmed: the pending entry becomes the owner's check-out record. */
    fun markConfirmed(owner: Credentials, confirmedAt: String): Boolean {
        val recordId = pendingCheckout(owner)?.attendanceRecordId ?: checkoutRecordId(owner)
        return store.writeAll(
            mapOf(
                PersistentMap.statusKey(owner) to "checkout_confirmed",
                PersistentMap.pendingCheckoutKey(owner) to null,
                PersistentMap.checkoutRecordKey(owner) to recordId,
                PersistentMap.blockedGenerationKey(owner) to null,
                PersistentMap.confirmedAtKey(owner) to confirmedAt,
            ),
        )
    }
}
