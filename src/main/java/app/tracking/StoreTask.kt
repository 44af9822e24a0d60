/*
 * Kind 0 clears an inactive owner's stored credential keys, but only when tracking is available
 * and no points await upload, then triggers cleanup of drained owners. Other kinds stop the
 * matching running session and return its generation, or null when nothing matched.
 */
package app.tracking

import keys.PersistentMap

class StoreTask(
  private val store: TrackingCoordinator,
  private val ownerKey: String?,
  private val attendanceRecordId: String,
  private val kind: Int,
) : () -> Any? {
  override fun invoke(): Any? {
    return when (kind) { 0 -> {
    val cs = store.credentialStore.forOwner(ownerKey)
    if (cs.readState() !is app.tracking.TrackingAvailable)
      return Unit
    val eventStore = store.db
    if (NativeCredentials.isOwnerActive(attendanceRecordId)) return Unit
    // The default drain credential is used only if its key equals the record id and it is
    // drain-only.
    val session =
      cs.readDrainCredential(attendanceRecordId)
        ?: cs.readDrainCredential(null)?.takeIf {
          it.toKey().toStorageKey() == attendanceRecordId &&
            it.isDrainOnly
        }
          ?: return Unit
    // Any unuploaded point keeps the owner's state in place.
    if (store.pointStore.countUnuploaded(listOf(session.toKey())) > 0) return Unit
    val owner = session.toKey()
    // Locking cs keeps the checks and the write below atomic against other code that synchronizes
    // on the same store.
    val emptied = synchronized(cs) {
      val prefs = cs.openPreferences() ?: return@synchronized false
      CredentialStore.purgeStaleKeys(prefs)
      // Leave the owner alone while it still has running, pending or recovery state.
      if (cs.readStringField(prefs, PersistentMap.ownerRunningKey(owner)) != null ||
        cs.readStringField(prefs, PersistentMap.ownerPendingKey(owner)) != null ||
        cs.readStringField(prefs, PersistentMap.ownerRecoveryKey(owner)) != null
      ) {
        return@synchronized false
      }
      val (active, drain) = cs.findOwnerCredentials(owner)
      val prefix = when {
        // A drain-only owner clears its drain_ keys; for example, owner abc gives the prefix
        // drain_abc_. An active owner without a drain credential clears unprefixed keys, and only
        // when fixedDescriptor is set. Any other combination writes nothing.
        drain != null && active == null -> "drain_${owner.toStorageKey()}_"
        active != null && drain == null && cs.fixedDescriptor != null -> ""
        else -> return@synchronized false
      }
      val values = CredentialStore.RECORD_KEYS.associateWith<String, String?> { null }.mapKeys { "$prefix${it.key}" }.toMutableMap()
      val cleanupCredential = drain ?: active ?: return@synchronized false
      cs.ensureConfigEvidence(cleanupCredential, prefix, values)
      // Drops the owner from drain_owners. For lifecycle null, closed or drained, this clears the
      // lifecycle and confirmed keys when fixedDescriptor is set, and otherwise records them in a
      // completed_owner_ JSON entry.
      val index = cs.drainIndex; values["drain_owners"] = index.serializeList(cs.readDrainOwners().filterNot { it == owner.toStorageKey() }).value; val lifecycle = cs.readStringField(prefs, PersistentMap.ownerLifecycleKey(owner)); if (cs.fixedDescriptor != null && lifecycle in listOf(null, "closed", "drained")) { values[PersistentMap.ownerLifecycleKey(owner)] = null; values[PersistentMap.ownerConfirmedKey(owner)] = null }
      else if (lifecycle in listOf(null, "closed", "drained")) values["completed_owner_${owner.toStorageKey()}"] = org.json.JSONObject().put("lifecycle", lifecycle ?: org.json.JSONObject.NULL).put("confirmed", cs.readStringField(prefs, PersistentMap.ownerConfirmedKey(owner)) ?: org.json.JSONObject.NULL).toString()
      if (prefix.isEmpty()) { values["running_v2"] = null; values["recovery_pending_owner"] = null }
      // The owner counts as emptied only if the write succeeded and no credential remains under
      // the prefix.
      cs.writeAll(values) && cs.readCredential(prefix) == null
    }
    if (emptied) store.credentialStore.cleanUpDrainedOwners()
    Unit }
 else -> {
    val cs = store.credentialStore
    // Flush a pending capture that belongs to this owner and record first.
    val pc = store.pendingCapture.get()
    if (pc != null && pc.owner.toStorageKey() == ownerKey && pc.record == attendanceRecordId) store.flushPending()
    val current = store.activeSnapshot.get()
    // A lease counts only when the owner, record and authority ticket all match.
    val currentLease = current?.takeIf {
      it.owner.toStorageKey() == ownerKey && it.attendanceRecordId == attendanceRecordId &&
        it.authority == cs.currentTicket()
    }
    val stored = cs.readCredentialOrNull("")
    // A stored credential for another owner or record stops the task without a result.
    if (stored != null && (stored.toKey().toStorageKey() != ownerKey || stored.attendanceRecordId != attendanceRecordId)) return null
    if (currentLease == null && (stored == null || !cs.isRunning())) return null
    // The generation is taken before flushing and before clearing the running flag.
    val epoch = currentLease?.sessionGeneration ?: cs.sessionGeneration()
    store.flushPending()
    val stopped = cs.setRunningFlag(false)
    if (stopped && stored != null) store.purgeOwner(stored.toKey())
    // Returns the generation if the flag was cleared or a lease matched, and null otherwise.
    if (stopped || currentLease != null) epoch else null
 } }
  }
}
