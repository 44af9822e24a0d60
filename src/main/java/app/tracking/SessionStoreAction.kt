/*
 * Runs one credential-store job on a TrackingCoordinator, chosen by an integer operation code, and
 * returns that job's result as Any?, so callers must know which code yields which type. The
 * largest branch reloads refresh claims under the store's claim lock when no active prefs are set,
 * then replays each claim into the namespaces still pending for it and reports how many entries it
 * restored.
 */
package app.tracking


internal class SessionStoreAction(
    private val prefs: TrackingCoordinator,
    private val operation: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (operation) {
            0 -> with(prefs) {
                credentialStore.collectDrainCredentials().forEach { session ->
                    val index = credentialStore.drainIndex
                    val owner = session.ownerKey
                    // For each drain credential, writes null under that owner's shift_<key>_parked
                    // entry.
                    index.store.writeAll(mapOf("shift_${owner.key}_parked" to null))
                }
            }

            1 -> with(prefs) {
                flushPending()
                val wrote = credentialStore.setRunningFlag(false)
                // The current owner is purged only when the running flag write reports success,
                // and that same Boolean is what the caller receives.
                if (wrote) credentialStore.readCredentialOrNull("")?.let { purgeOwner(it.ownerKey) }
                wrote
            }

            // Reloads the refresh claims if needed, then restores each claim into the stores it is pending for.
            2 -> with(prefs) {
                val store = credentialStore
                if (store.activePrefs == null) {
                    val (snapshots, claimIds) = store.readClaimSnapshots()
                    val persisted = runCatching { store.claimPrefs()?.all }.getOrNull()
                    synchronized(store.claimLock) {
                        val merged = LinkedHashMap<String, RefreshClaim>()
                        for (snapshot in snapshots) {
                            CredentialStore.mergeClaims(snapshot, merged)
                        }
                        // Persisted claims are merged after the snapshots; when reading them threw
                        // or gave null, the claims already in memory are merged instead.
                        if (persisted != null) {
                            CredentialStore.mergeClaims(persisted, merged)
                        } else {
                            for (claim in store.claims.values) {
                                CredentialStore.putClaim(merged, claim)
                            }
                        }
                        // Claims and their ids are replaced together while the lock is held, and
                        // the sync time is reset to 0.
                        store.claims = merged
                        store.claimIds = claimIds
                        store.claimsSyncedAt = 0L
                    }
                }
                var restored = 0
                // Loops over a copied list rather than the live claims map, since saveClaim is
                // called once per claim.
                for (claim in store.claims.values.toList()) {
                    val pending = claim.pendingStores.toMutableSet()
                    val (entries, remaining) = store.collectPending(
                        claim.ownerKey,
                        claim.refreshPredecessors.toSet(),
                        true,
                    )
                    // The pending set is the claim's recorded stores plus the entries
                    // collectPending finds for the owner and its predecessors; hadPending records
                    // whether collectPending reported any remaining.
                    pending.addAll(entries.map { it.toKey() })
                    val hadPending = remaining > 0
                    for (entry in pending.toList()) {
                        // Entries are "namespace|mode"; a missing mode means "live".
                        val parts = entry.split("|", limit = 2)
                        val namespace = parts[0]
                        val mode = if (1 < parts.size) parts[1] else "live"
                        // The store's own namespace is used directly; any other namespace is
                        // opened with forNamespace, and one that fails to open stays pending for a
                        // later pass.
                        val target = if (namespace == store.namespaceInfo().prefsName) {
                            store
                        } else {
                            runCatching { store.forNamespace(namespace) }.getOrNull()
                        }
                        if (target == null) continue
                        val drain = mode == "drain"
                        // A session read that throws also leaves the entry pending.
                        val session = try {
                            target.readSession(if (drain) "drain_${claim.ownerKey}_" else "", false, false)
                        } catch (e: Exception) {
                            continue
                        }
                        // A session matches when it is a drain entry or belongs to the claim's
                        // owner, and its refresh token is the claim's token or one of its
                        // predecessors; a live session of another owner fails and its entry is
                        // dropped.
                        if (session != null &&
                            (drain || session.ownerKey.key == claim.ownerKey) &&
                            (claim.refreshPredecessors.contains(session.refreshToken) ||
                                session.refreshToken == claim.refreshToken)
                        ) {
                            // A matching entry is removed only after restoreRefreshClaim returns
                            // true, so a failed restore is retried on a later pass.
                            if (target.restoreRefreshClaim(
                                    claim.ownerKey,
                                    claim.accessToken,
                                    claim.refreshToken,
                                    drain,
                                    claim.refreshPredecessors.sorted(),
                                    claim.verifiedSubject,
                                )
                            ) {
                                restored++
                                pending.remove(entry)
                            }
                            continue
                        }
                        // With no session or no match there is nothing to restore, so the entry is
                        // discarded.
                        pending.remove(entry)
                    }
                    // Each claim is saved with the entries still pending, and the restored count
                    // is the branch's result.
                    store.saveClaim(claim.copy(pendingStores = pending.toList(), hadPending = hadPending))
                }
                restored
            }

            3 -> {
                prefs.credentialStore.cleanUpDrainedOwners()
                Unit
            }

            4 -> with(prefs) {
                try {
                    val session = credentialStore.readActiveSession(null)
                    if (session == null) {
                        NoActiveOwner
                    } else {
                        val ownerKey = session.ownerKey.key
                        val facts = OwnerFacts(credentialStore.storeGeneration(), startedAtMs, ownerKey)
                        ActiveOwner(facts, session.ownerKey)
                    }
                } catch (e: Exception) {
                    // A failed session read is classified, recorded with the fault reporter and
                    // returned as OwnerReadFailed rather than thrown.
                    val fault = KeystoreFaultClassifier.classify(e)
                    credentialStore.faultReporter().record(fault)
                    OwnerReadFailed(fault)
                }
            }

            else -> prefs.credentialStore.resolveTicketState()
        }
}
