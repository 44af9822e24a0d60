/*
 * Keeps the fault state of one namespace of a key-value store reached through StoreAccess. It also
 * keeps an installation id, a list of slot-fault keys and a size-limited history of slot-fault
 * evidence. Faults are held both in the store and in companion maps keyed by namespace. All
 * instances share one lock. A shared generation counter is bumped when faults are recorded,
 * cleared or reset. Callers capture it through getKeystoreInvalidSince or getTransientFaultSince
 * and pass it back to the recover methods, which reset only if nothing changed in between. History
 * writes go through persistHistory, which trims damaged evidence to a byte budget and reads every
 * written key back before reporting success.
 */
package app.tracking

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException

internal class SecureStore(
    private val store: StoreAccess,
    private val namespace: String,
) {
    companion object {
        /**
         * One lock for every instance and namespace, so locked work on one namespace also blocks
         * all others.
         */
        private val lock = Any()

        // Shared by all instances and keyed by namespace.
        private val faultStates = ConcurrentHashMap<String, FaultKind>()
        /**
         * Slot diagnostics kept only in memory; getSlotFaultKeys merges their keys into the
         * persisted slot-fault list.
         */
        private val faultDiagnostics = ConcurrentHashMap<String, MutableMap<String, SlotFormatFault>>()
        /**
         * isCapacityExhausted also checks the persisted marker, so either source alone marks a
         * namespace as exhausted.
         */
        private val exhaustedKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /**
         * Shared across namespaces, so a fault change in any namespace also invalidates a
         * generation captured in another.
         */
        private var faultGeneration = 0L

        /**
         * Volatile so the unlocked first read in getInstallationId sees a value that was cached
         * under the lock; the cache is shared by all instances.
         */
        @Volatile
        private var installationId: String? = null

        /** Keeps only the report entries that the given map lists as reported. */
        @JvmStatic
        fun filterReport(report: HistoryReport, reported: Map<*, *>): HistoryReport {
            // A missing or non-list value counts as nothing reported, so every entry is then
            // dropped.
            val reportedValues = reported["secureStoreSlotFaultHistory"] as? List<*> ?: emptyList<Any?>()
            val reportedDamaged = reported["secureStoreDamagedHistory"] as? List<*> ?: emptyList<Any?>()
            val entries = report.entries.filter { it.value in reportedValues }
            // A damaged entry survives only when one reported map matches all four facts; numbers
            // are converted first, so an Int timestamp still matches a Long.
            val damaged = report.damaged.filter { entry ->
                reportedDamaged.any { item ->
                    val fact = item as? Map<*, *>
                    fact != null && fact["sha256"] == entry.sha256Hex() &&
                        (fact["recordedAtMs"] as? Number)?.toLong() == entry.at &&
                        (fact["bytes"] as? Number)?.toInt() == entry.byteLength() &&
                        fact["faultKey"] == entry.faultKey
                }
            }
            return HistoryReport(entries, damaged)
        }
    }

    /**
     * Reset by each loadSlotFaultHistory; it is false only when unreadable history could not be
     * kept as damaged evidence, and then saveSlotFaultHistory and applyReport write nothing.
     */
    private var historyLoaded = true

    init {
        synchronized(lock) {
            // Runs at construction, so a persisted FORMAT_INVALID, which getFault reads as NONE,
            // becomes a slot-fault key before any other method runs.
            recoverFormatInvalid()
        }
    }

    fun getInstallationId(): String? =
        installationId ?: synchronized(lock) {
            // Double-checked: an id already in the store is adopted and cached before a new one is
            // generated.
            installationId ?: readInstallationId().also { installationId = it } ?: run {
                val generated = UUID.randomUUID().toString()
                // Each write is confirmed by a read-back, and the id returned is what the store
                // holds, which may differ from the generated UUID.
                repeat(3) {
                    store.writeAll(mapOf("installation_id" to generated))
                    readInstallationId()?.let { installationId = it; return it }
                }
                // After three unconfirmed writes nothing is cached, so the next call tries again.
                recordFault(FaultKind.IDENTITY_UNAVAILABLE)
                null
            }
        }
    /** Namespace-bound slot diagnostics. */
    fun getSlotFaults(): List<String> = synchronized(lock) { getSlotFaultKeys().toList() }
    /** Namespace-bound generation of a keystore-invalid fault. */
    fun getKeystoreInvalidSince(): Long? = synchronized(lock) { if (getFault() == FaultKind.KEYSTORE_INVALID) faultGeneration else null }
    /**
     * Pass the returned value to recoverTransientIfUnchanged: if 7 is returned and a later
     * recordFault bumps the counter to 8, recovery with 7 does nothing.
     */
    fun getTransientFaultSince(): Long? = synchronized(lock) { faultGeneration.takeIf { getFault() in listOf(FaultKind.TRANSIENT, FaultKind.UNKNOWN) } }
    val isCapacityExhausted: Boolean
        get() = namespace in exhaustedKeys ||
            store.getString("secure_store_capacity_exhausted") == "true"
    /** Clears the persisted capacity marker and, once that is confirmed, the in-memory one. */
    fun clearCapacityExhausted() = synchronized(lock) {
        val cleared = store.writeAll(mapOf("secure_store_capacity_exhausted" to null)) &&
            store.getString("secure_store_capacity_exhausted") == null
        if (cleared) exhaustedKeys.remove(namespace)
    }
    /**
     * Not locked itself. On success it clears the history's slot fault. On a parse failure it
     * moves the raw text into damaged evidence, writes an empty normal history and returns an
     * empty list.
     */
    fun loadSlotFaultHistory(): List<SecureStoreEntry> {
        val raw = store.getString("secure_store_slot_fault_history")
        historyLoaded = true
        return try {
            NativeCredentials.parseEvidence(raw).also {
                removeSlotFaults(listOf("secure_store_slot_fault_history"))
            }
        } catch (e: Exception) {
            // Unreadable history is kept as damaged evidence before its slot fault is cleared.
            historyLoaded = runCatching { persistHistory(emptyList(), loadMigratedHistory() + listOfNotNull(raw?.let {
                // Recorded as not yet reported, with the normal history key as its fault key.
                DamagedSecureStore(it, System.currentTimeMillis(), false, "secure_store_slot_fault_history")
            }), updateNormal = true) }.getOrDefault(false)
            if (historyLoaded) removeSlotFaults(listOf("secure_store_slot_fault_history"))
            // The diagnostic key shows the outcome: the malformed key when the raw text was saved
            // and its slot fault cleared, the history key itself when saving failed.
            recordDiagnostic(SlotFormatFault(if (historyLoaded) "secure_store_slot_fault_history_malformed" else "secure_store_slot_fault_history", e))
            emptyList()
        }
    }
    fun saveSlotFaultHistory(
        history: Collection<String>,
    ) = synchronized(lock) {
        // Loading first refreshes historyLoaded, so a history that could not be preserved is never
        // overwritten by the merge.
        val snapshot = loadSlotFaultHistory()
        // An empty input returns true without writing. Otherwise the result is whether the merged
        // document was written and read back. 32256 is the same normal-evidence limit
        // persistHistory checks.
        history.isEmpty() || historyLoaded && persistHistory(
            NativeCredentials.mergeEvidence(snapshot, history, 32256),
            loadMigratedHistory(),
            updateNormal = true,
        )
    }
    val retryHintMs: Long
        get() = runCatching {
            // A missing or non-numeric hint falls back to 0, which the floor then raises; "5000"
            // yields 30000, while "45000" stays 45000.
            store.getString("secure_store_retry_hint_ms")?.toLong() ?: 0L
        }.getOrDefault(0L).let {
            // Never below the 30 s minimum.
            if (it < 30_000L) 30_000L else it
        }
    /**
     * Clears the stored owner; true only if the write succeeds and no non-blank owner reads back.
     */
    fun isHandoverInFlight() =
        store.writeAll(mapOf("handover_in_flight_owner" to null)) && handoverOwner == null

    /**
     * A blank stored owner counts as none.
     */
    private val handoverOwner: String?
        get() = store.getString("handover_in_flight_owner")?.takeIf(String::isNotBlank)

    fun getReport(): HistoryReport = synchronized(lock) {
        val normal = loadSlotFaultHistory()
        // Falls back to the untrimmed history if trimming fails.
        val verifiedNormal = runCatching { NativeCredentials.mergeEvidence(normal, emptyList(), 32256) }.getOrDefault(normal)
        // A failed migration of malformed evidence becomes a diagnostic and an empty damaged list
        // instead of failing the report.
        val damaged = runCatching { loadMigratedHistory() }.getOrElse {
            recordDiagnostic(SlotFormatFault("secure_store_slot_fault_history_malformed", it as? Exception ?: IllegalStateException(it)))
            emptyList()
        }
        HistoryReport(verifiedNormal, damaged)
    }
    fun applyReport(report: HistoryReport) {
        synchronized(lock) {
            runCatching {
                // Normal entries match on hash and timestamp, and damaged ones on hash, timestamp,
                // byte length and fault key, as in filterReport.
                val enqueued = report.entries.map { it.sha256Hex() to it.at }.toSet()
                val oldNormal = loadSlotFaultHistory()
                val normal = NativeCredentials.mergeEvidence(oldNormal.map {
                    if (it.sha256Hex() to it.at in enqueued) it.markReported() else it
                }, emptyList(), 32256)
                val damagedFacts = report.damaged.map { listOf(it.sha256Hex(), it.at, it.byteLength(), it.faultKey) }.toSet()
                val oldDamaged = loadMigratedHistory()
                val damaged = oldDamaged.map {
                    if (listOf(it.sha256Hex(), it.at, it.byteLength(), it.faultKey) in damagedFacts) DamagedSecureStore(it.value, it.at, true, it.faultKey) else it
                }
                // This return leaves applyReport entirely, so the malformed slot fault stays when
                // history was not loaded or the write did not read back.
                if (!historyLoaded || !persistHistory(normal, damaged, updateNormal = true)) return
                // Malformed synthetic evidence is removed only after its real document was committed.
                if (store.getString("secure_store_slot_fault_history_malformed") == null) {
                    removeSlotFaults(listOf("secure_store_slot_fault_history_malformed"))
                }
            }.onFailure { recordDiagnostic(SlotFormatFault("secure_store_slot_fault_history_malformed", it as? Exception ?: IllegalStateException(it))) }
        }
    }
    fun getFault(): FaultKind {
        // Unrecognized values, FORMAT_INVALID included, read as NONE.
        val persisted = when (store.getString("secure_store_fault")) {
            "KEYSTORE_INVALID" -> FaultKind.KEYSTORE_INVALID
            "TRANSIENT" -> FaultKind.TRANSIENT
            "IDENTITY_UNAVAILABLE" -> FaultKind.IDENTITY_UNAVAILABLE
            "UNKNOWN" -> FaultKind.UNKNOWN
            else -> FaultKind.NONE
        }
        // A persisted fault wins; the in-memory value is used only when the store holds none.
        return persisted.takeIf { it != FaultKind.NONE } ?: faultStates[namespace] ?: FaultKind.NONE
    }
    fun recordFault(fault: FaultKind) {
        synchronized(lock) {
            // NONE is ignored without bumping the generation; clearing goes through clearFaults or
            // resetFaultState.
            if (fault == FaultKind.NONE) return
            // Bumped before the checks, so even a repeated or refused fault invalidates captured
            // generations.
            faultGeneration++
            val current = getFault()
            // KEYSTORE_INVALID is never replaced here; only a reset removes it.
            if (current == fault || current == FaultKind.KEYSTORE_INVALID) return
            faultStates[namespace] = fault
            // Memory is set before the write, so the fault holds for this namespace even when the
            // store write fails.
            store.writeAll(mapOf("secure_store_fault" to fault.name))
        }
    }
    fun recordException(error: Exception) {
        synchronized(lock) {
            if (error is EvidenceBudgetFullException) {
                // Set in memory first, so isCapacityExhausted is true even if the persisted marker
                // is not written.
                exhaustedKeys.add(namespace)
                store.writeAll(mapOf("secure_store_capacity_exhausted" to "true"))
            }
            val classification = KeystoreFaultClassifier.classify(error)
            recordFault(classification)
            // A hint is stored only when the classifier returns one; retryHintMs raises anything
            // below 30 s.
            KeystoreFaultClassifier.retryHintMillis(error)?.let { persistedHint ->
                store.writeAll(mapOf("secure_store_retry_hint_ms" to persistedHint.toString()))
            }
        }
    }
    fun recordDiagnostic(fault: SlotFormatFault) {
        synchronized(lock) {
            // Already includes in-memory diagnostic keys, so the saved list carries every known
            // key of the namespace.
            val persisted = getSlotFaultKeys()
            persisted += fault.key
            getDiagnostics()[fault.key] = fault
            saveSlotFaults(persisted)
        }
    }
    fun clearFaults() = synchronized(lock) {
        // Memory only: a persisted fault, capacity marker or slot-fault list stays, and getFault
        // still reports a persisted fault.
        exhaustedKeys.remove(namespace)
        faultStates[namespace] = FaultKind.NONE
        faultGeneration++
        getDiagnostics().clear()
    }
    fun removeSlotFaults(faultKeys: Collection<String>) =
        synchronized(lock) {
            // The loaded set includes in-memory diagnostic keys, so those can be removed too;
            // nothing is written when no key matched.
            val remaining = getSlotFaultKeys().toMutableSet()
            if (remaining.removeAll(faultKeys.toSet())) {
                faultKeys.forEach(getDiagnostics()::remove)
                saveSlotFaults(remaining)
            }
        }
    fun recoverKeystoreIfUnchanged(generation: Long) =
        synchronized(lock) {
            // Needs an unchanged generation, the same fault still present, and a stored id equal
            // to the cached one. If getInstallationId has not cached an id, nothing resets.
            if (faultGeneration == generation &&
                getFault() == FaultKind.KEYSTORE_INVALID &&
                readInstallationId() == installationId && installationId != null
            ) {
                resetFaultState()
            }
        }

    fun recoverTransientIfUnchanged(generation: Long) = synchronized(lock) {
        if (faultGeneration == generation && getFault() in listOf(FaultKind.TRANSIENT, FaultKind.UNKNOWN) && readInstallationId() == installationId && installationId != null) resetFaultState()
    }

    /** Clears the persisted fault and retry hint; the in-memory fault follows only once that is confirmed. */
    fun resetFaultState() {
        // Copying the fault into memory first keeps getFault reporting it unless the cleared value
        // is confirmed by read-back.
        val previous = getFault()
        faultStates[namespace] = previous
        val committed = store.writeAll(mapOf(
            "secure_store_fault" to null,
            "secure_store_retry_hint_ms" to null,
        )) && store.getString("secure_store_fault") == null
        // Only a confirmed clear resets memory and bumps the generation.
        if (committed) {
            faultStates[namespace] = FaultKind.NONE
            faultGeneration++
        }
    }

    fun isOwnedBy(ownerKey: String) =
        // Persists the owner and confirms it reads back unchanged.
        store.writeAll(mapOf("handover_in_flight_owner" to ownerKey)) && handoverOwner == ownerKey

    /**
     * A blank stored id counts as absent.
     */
    private fun readInstallationId() = store.getString("installation_id")?.takeIf(String::isNotBlank)

    private fun recoverFormatInvalid() {
        if (store.getString("secure_store_fault") == "FORMAT_INVALID") {
            val persisted = getSlotFaultKeys()
            // The accompanying fault key, when present, joins the slot-fault list and gets a
            // placeholder diagnostic unless one already exists.
            store.getString("secure_store_fault_key")?.let {
                persisted += it
                getDiagnostics().putIfAbsent(it, SlotFormatFault(it, IllegalStateException("persisted slot diagnostic")))
            }
            // One write stores the list and clears both fault entries; an empty list is written as
            // null.
            store.writeAll(mapOf(
                "secure_store_slot_faults" to (if (persisted.isEmpty()) null else JSONArray(persisted.toList()).toString()),
                "secure_store_fault" to null,
                "secure_store_fault_key" to null,
            ))
        }
    }

    private fun getSlotFaultKeys(): LinkedHashSet<String> = (store.getString("secure_store_slot_faults")
        ?.let {
            try {
                // Malformed JSON yields an empty set, and non-string elements are skipped; the set
                // keeps first-seen order without duplicates.
                val array = JSONArray(it)
                (0 until array.length()).mapNotNull { index ->
                    array.opt(index) as? String
                }.toCollection(linkedSetOf())
            } catch (_: JSONException) { linkedSetOf<String>() }
        } ?: linkedSetOf<String>())
        .also { it += getDiagnostics().keys }
    /**
     * An empty list is written as null rather than as an empty array.
     */
    private fun saveSlotFaults(faultKeys: Collection<String>) = store.writeAll(mapOf(
        "secure_store_slot_faults" to (if (faultKeys.isEmpty()) null else JSONArray(faultKeys.toList()).toString()),
    ))
    /**
     * Created on first use in the companion map, so diagnostics outlive the instance.
     */
    private fun getDiagnostics() = faultDiagnostics.getOrPut(namespace) { mutableMapOf() }

    private fun loadMigratedHistory(): List<DamagedSecureStore> {
        val parsed = NativeCredentials.loadHistory(store)
        // Without a malformed slot, the stored damaged history is returned unchanged.
        val malformed = store.getString("secure_store_slot_fault_history_malformed") ?: return parsed
        // A parse failure here propagates to the caller. Migrated entries keep their reported flag
        // and take the history key as fault key.
        val migrated = NativeCredentials.parseEvidence(malformed).map {
            DamagedSecureStore(it.value, it.at, it.reported, "secure_store_slot_fault_history")
        }
        val normal = runCatching {
            NativeCredentials.parseEvidence(store.getString("secure_store_slot_fault_history"))
        }.getOrDefault(emptyList())
        // Normal history is passed only for sizing and is not written; the malformed slot is
        // cleared in the same write, and failure throws.
        if (!persistHistory(normal, parsed + migrated, updateNormal = false, clearNormalMalformed = true)) error("damaged history migration unavailable")
        // Reloaded so the result reflects what persistHistory kept after trimming.
        return NativeCredentials.loadHistory(store)
    }

    private fun persistHistory(
        normal: List<SecureStoreEntry>,
        damaged: List<DamagedSecureStore>,
        updateNormal: Boolean,
        clearNormalMalformed: Boolean = false,
    ): Boolean {
        // Read first so raw keys that are no longer kept can be nulled below.
        val previous = NativeCredentials.loadHistory(store)
        // Duplicate hashes keep the last entry. Reported entries at least 30 days old
        // (2,592,000,000 ms) are dropped before sizing.
        val entries = damaged.associateBy { it.sha256Hex() }.values
            .filterNot { it.reported && System.currentTimeMillis() - it.at >= 30L * 86_400_000L }
            .toMutableList()
        // Drops the oldest reported damaged entries until the document fits its budget.
        while (true) {
            val selectedNormalBytes = NativeCredentials.toJsonEvidence(normal).toByteArray(Charsets.UTF_8).size
            val damagedBytes = entries.sumOf {
                it.byteLength() + it.historyRawKey().toByteArray(Charsets.UTF_8).size
            }
            val indexBytes = NativeCredentials.toJsonHistory(entries).toByteArray(Charsets.UTF_8).size + 34
            // Counts damaged values and their raw keys, the normal document, and the index plus 34
            // bytes, against 63 × 1024 = 64512.
            val totalDamaged = damagedBytes + selectedNormalBytes + indexBytes
            if (
                selectedNormalBytes <= 32256 &&
                totalDamaged <= 63 * 1024
            ) {
                break
            }
            // With 30,000 normal bytes and a total of 70,000, the oldest reported damaged entry
            // goes and the sizes are recomputed. When no reported entry is left,
            // EvidenceBudgetFullException is thrown, also when normal evidence alone exceeds
            // 32256.
            entries.filter { it.reported }.minByOrNull { it.at }?.let { entries.remove(it) }
                ?: throw EvidenceBudgetFullException()
        }
        val index = NativeCredentials.toJsonHistory(entries)
        val document = linkedMapOf<String, String?>(
            "secure_store_history_damaged_index" to index,
        )
        entries.forEach { document[it.historyRawKey()] = it.value }
        // Raw keys stored before but no longer kept are written as null.
        previous.filter { prior -> entries.none { it.historyRawKey() == prior.historyRawKey() } }
            .forEach { document[it.historyRawKey()] = null }
        if (updateNormal) document["secure_store_slot_fault_history"] = NativeCredentials.toJsonEvidence(normal)
        if (clearNormalMalformed) document["secure_store_slot_fault_history_malformed"] = null
        // Success needs the write to succeed and every key, nulls included, to read back as
        // written.
        return store.writeAll(document) && document.all { (key, value) -> store.getString(key) == value }
    }
}
