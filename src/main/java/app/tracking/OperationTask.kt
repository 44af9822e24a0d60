/*
 * First checks that the ticket's epoch still matches the coordinator, logging a stale write and
 * returning false if it does not. Kind 0 then marks the owner confirmed in the drain index of its
 * namespace, and any other kind writes a drained lifecycle marker.
 */
package app.tracking

class OperationTask(private val store: TrackingCoordinator, private val ticket: OperationTicket, private val kind: Int): () -> Any {
  override fun invoke(): Any {
      
  when (kind) { 0 -> { if (!store.matchesEpoch(ticket)) { store.logStaleWrite("consumeConfirmation", ticket.epoch); return false }
  // Confirming needs a confirmation record id as well as isConfirmable, and it stamps the current
  // Instant in ISO-8601 form.
  val indx = store.credentialStore.forOwner(ticket.storeNamespace).drainIndex; return if (ticket.confirmationRecordId != null && indx.isConfirmable(ticket)) indx.markConfirmed(ticket.owner, java.time.Instant.now().toString()) else false } else -> { if (!store.matchesEpoch(ticket)) { store.logStaleWrite("commitDrained", ticket.epoch); return false }; val indx2 = store.credentialStore.forOwner(ticket.storeNamespace).drainIndex; return if (indx2.isConfirmable(ticket)) indx2.store.writeAll(mapOf("shift_${ticket.owner.toStorageKey()}_lifecycle" to "drained")) else false } } }
}
