package app.tracking

import android.content.Context
import android.content.SharedPreferences
import app.tracking.storage.TrackingStorageHelper
import keys.PersistentMap
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * The secure credential and session store of one namespace: the stored session record (plain
 * keys for the active session, `drain_<owner>_` keys for sessions kept only to drain), the
 * running flag, the owner ticket and the per-shift ledger keys. Values live in encrypted
 * preferences; every write is one commit that reports whether it persisted.
 */
class CredentialStore @JvmOverloads constructor(context: Context, internal val namespace: String? = null) {

    private val appContext = context.applicationContext ?: context
    private val descriptor: StoreDescriptor =
        if (namespace == null) StoreDescriptor.DEFAULT
        else StoreDescriptor("kf_native_tracking_secure_$namespace", "_kf_native_tracking_$namespace")
    @Volatile private var prefs: SharedPreferences? = null
    @Volatile private var fault: FaultKind = FaultKind.NONE
    @Volatile private var lastFailure: Long? = null
    private val unreadable = LinkedHashSet<String>()

    /** The descriptor only a namespaced store is fixed to; the default store has none. */
    internal val fixedDescriptor: StoreDescriptor? get() = if (namespace == null) null else descriptor

    /** The shift ledger of this store, under the names its callers use. */
    val ledger = ShiftLedger(this)
    val checkoutQueue get() = ledger
    val drainIndex get() = ledger
    val ticketLedger get() = ledger
    val lifecycle get() = ledger
    val progress get() = ledger

    fun forOwner(namespace: String?): CredentialStore =
        if (namespace == null || namespace == this.namespace) this else CredentialStore(appContext, namespace)

    /** The store of [namespace], given by its name or by its prefs name. */
    fun forNamespace(namespace: String?): CredentialStore =
        if (namespace == StoreDescriptor.DEFAULT.prefsName) { if (this.namespace == null) this else CredentialStore(appContext) }
        else forOwner(namespace?.removePrefix(StoreDescriptor.DEFAULT.prefsName + "_"))

    internal fun namespaceInfo(): StoreDescriptor = descriptor

    internal fun activeDescriptorOrThrow(): StoreDescriptor {
        openPreferences() ?: throw TrackingStoreUnavailableException(fault)
        return descriptor
    }

    fun post(task: Runnable) {
        executor.execute(task)
    }

    // ---- preferences ----

    fun openPreferences(): SharedPreferences? {
        prefs?.let { return it }
        return synchronized(this) {
            prefs ?: try {
                SecurePrefsProvider(appContext, 1).openPrefs(descriptor).also { prefs = it; fault = FaultKind.NONE }
            } catch (error: Exception) {
                recordFailure(error)
                null
            }
        }
    }

    fun getString(key: String): String? {
        return readStringField(openPreferences() ?: return null, key)
    }

    /** A value of another type counts as unreadable and reads as null. */
    fun readStringField(prefs: SharedPreferences, key: String): String? =
        try {
            prefs.getString(key, null)
        } catch (error: ClassCastException) {
            synchronized(unreadable) { unreadable.add(key) }
            null
        }

    /** Null values remove their key. All entries go in one commit. */
    fun writeAll(values: Map<String, String?>): Boolean {
        val prefs = openPreferences() ?: return false
        return try {
            val editor = prefs.edit()
            for ((key, value) in values) if (value == null) editor.remove(key) else editor.putString(key, value)
            editor.commit().also { if (it) synchronized(unreadable) { unreadable.removeAll(values.keys) } }
        } catch (error: Exception) {
            recordFailure(error)
            false
        }
    }

    fun writeEntries(values: Map<String, String?>): Boolean = writeAll(values)

    /** Stores [segments] as one JSON list under `segments`; returns whether it persisted. */
    fun saveSegments(segments: List<*>): Boolean = writeAll(mapOf("segments" to JSONArray(segments).toString()))

    // ---- session records ----

    /** The session stored under [prefix]; throws when the store cannot be read. */
    fun readCredential(prefix: String): NativeTrackingSession? {
        val prefs = openPreferences() ?: throw TrackingStoreUnavailableException(fault)
        fun field(name: String) = readStringField(prefs, prefix + name)
        val tenantId = field("tenant_id") ?: return null
        val employeeId = field("employee_id") ?: return null
        val accessToken = field("access_token") ?: return null
        val refreshToken = field("refresh_token") ?: return null
        val predecessors = field("refresh_predecessors")?.let { raw ->
            runCatching { JSONArray(raw).let { array -> (0 until array.length()).map { array.getString(it) } } }.getOrNull()
        } ?: emptyList()
        return NativeTrackingSession(
            field("attendance_record_id") ?: "", tenantId, employeeId, field("employee_name") ?: "",
            field("api_base_url") ?: "", accessToken, refreshToken, field("config_json") ?: "{}",
            field("installation_id") ?: identity().installationId(), prefix.isNotEmpty(), namespace,
            field("refresh_predecessor"), field("verified_subject"), predecessors,
        )
    }

    fun readCredentialOrNull(prefix: String): NativeTrackingSession? =
        try {
            readCredential(prefix)
        } catch (error: Exception) {
            null
        }

    fun readSession(prefix: String, strict: Boolean, includeDrain: Boolean): NativeTrackingSession? =
        if (strict) readCredential(prefix) else readCredentialOrNull(prefix)
            ?: if (includeDrain && prefix.isEmpty()) readDrainCredential(null) else null

    fun readPrimary(): NativeTrackingSession? = readCredential("")

    fun readActiveSession(attendanceRecordId: String?): NativeTrackingSession? =
        readCredential("")?.takeIf { attendanceRecordId == null || it.attendanceRecordId == attendanceRecordId }

    fun findCredential(attendanceRecordId: String?): NativeTrackingSession? =
        readActiveSession(attendanceRecordId) ?: readDrainCredential(attendanceRecordId)

    fun findOwnerCredential(owner: Credentials): NativeTrackingSession? =
        findOwnerCredentials(owner).let { it.first ?: it.second }

    /** The active and the drain-only record of [owner]; either may be null. */
    fun findOwnerCredentials(owner: Credentials): Pair<NativeTrackingSession?, NativeTrackingSession?> =
        readCredentialOrNull("")?.takeIf { it.ownerKey == owner } to
            readCredentialOrNull("drain_${owner.toStorageKey()}_")?.takeIf { it.ownerKey == owner }

    /** A drain record for [attendanceRecordId] or, with null, the first drain record stored. */
    fun readDrainCredential(attendanceRecordId: String?): NativeTrackingSession? =
        collectDrainCredentials().firstOrNull { attendanceRecordId == null || it.attendanceRecordId == attendanceRecordId }

    fun collectDrainCredentials(): List<NativeTrackingSession> =
        readDrainOwners().mapNotNull { readCredentialOrNull("drain_${it}_") }

    fun readDrainOwners(): List<String> = ledger.parseList(getString("drain_owners"))

    /** Drops owners from drain_owners whose drain record is gone. */
    fun cleanUpDrainedOwners(): Boolean = synchronized(this) {
        val owners = readDrainOwners()
        val kept = owners.filter { readCredentialOrNull("drain_${it}_") != null }
        kept.size == owners.size || writeAll(mapOf("drain_owners" to ledger.serializeList(kept).value))
    }

    fun matchesHandover(record: NativeTrackingSession?, expectedOwner: String?, expectedGeneration: Long?): Boolean =
        (expectedOwner == null || record?.ownerKey?.toStorageKey() == expectedOwner) &&
            (expectedGeneration == null || sessionGeneration() == expectedGeneration)

    /** Keeps the session generation and config keys in the clearing write of [prefix]. */
    fun ensureConfigEvidence(record: NativeTrackingSession?, prefix: String, values: MutableMap<String, String?>) {
        values[prefix + "config_json"] = null
        values[prefix + "session_generation"] = null
    }

    /** The lifecycle status of the active session's owner, or null without one. */
    fun stateLabel(): String? = readCredentialOrNull("")?.let { ledger.status(it.ownerKey) }

    /** True when a drain-only session still has points waiting for upload in [db]. */
    internal fun hasPendingDrains(db: TrackingDatabase): Boolean =
        collectDrainCredentials().map { it.ownerKey }.let { it.isNotEmpty() && db.countUnuploaded(it) > 0 }

    // ---- running flag, generation and ticket ----

    fun isRunning(): Boolean = getString("running_v2") == "true"

    fun persistedRunningFlag(): Boolean = isRunning()

    fun isTracking(): Boolean = isRunning() && readCredentialOrNull("") != null

    fun setRunningFlag(running: Boolean): Boolean =
        writeAll(mapOf("running_v2" to if (running) "true" else null))

    fun readSessionGeneration(): Long = getString("session_generation")?.toLongOrNull() ?: 0L

    fun sessionGeneration(): Long = readSessionGeneration()

    fun storeGeneration(): Long = readSessionGeneration()

    fun pendingRecoveryOwner(): String? = getString("recovery_pending_owner")

    fun readRecoveryOwner(): String? = pendingRecoveryOwner()

    /** The owner ticket: Active for a running owner, Denied after a hand-over, else ZeroOffset. */
    fun currentTicket(): OffsetProvider {
        val generation = getString("ticket_generation")?.toLongOrNull() ?: return ZeroOffset.instance
        val denied = getString("ticket_denied")
        if (denied != null) return Denied(generation, denied)
        val owner = readCredentialOrNull("")?.ownerKey ?: return Denied(generation, "no_credential")
        return Active(owner, generation)
    }

    /** The ticket an owner holds now, or null when none is held; compared to detect a change. */
    val ticketState: Active? get() = currentTicket() as? Active

    /** Held while a held ticket is checked and acted on; hand-over tickets wait for it. */
    val ticketLock = ReentrantLock()

    /** Issues a denying ticket with a new generation and returns that generation. */
    fun issueHandoverTicket(reason: String): Long = ticketLock.withLock {
        synchronized(this) {
            val next = currentTicket().offsetMillis + 1
            writeAll(mapOf("ticket_generation" to next.toString(), "ticket_denied" to reason))
            next
        }
    }

    /** Re-issues an Active ticket when a running credential is stored under a denied one. */
    fun resolveTicketState(): OffsetProvider = synchronized(this) {
        val ticket = currentTicket()
        if (ticket !is Active && isRunning() && readCredentialOrNull("") != null &&
            writeAll(mapOf("ticket_generation" to (ticket.offsetMillis + 1).toString(), "ticket_denied" to null))
        ) currentTicket() else ticket
    }

    // ---- refresh claims: refreshed tokens still to be written into the stores they are pending for ----

    /** The claim preferences once [claimPrefs] opened them in this process. */
    @Volatile var activePrefs: SharedPreferences? = null
    val claimLock = Any()
    @Volatile internal var claims: Map<String, RefreshClaim> = emptyMap()
    /** The keys of the claims this store holds itself, read by [readClaimSnapshots]. */
    @Volatile var claimIds: Set<String> = emptySet()
    /** When [claims] were last written to the claim preferences; zero while they are not. */
    @Volatile var claimsSyncedAt = 0L

    /** The claim preferences, opened once; null when they cannot be opened. */
    fun claimPrefs(): SharedPreferences? = activePrefs ?: synchronized(claimLock) {
        activePrefs ?: try {
            SecurePrefsProvider(appContext, 1).openPrefs(CLAIM_STORE).also { activePrefs = it }
        } catch (error: Exception) {
            recordFailure(error)
            null
        }
    }

    /** The claim entries kept in this store's own preferences, as one snapshot, and their keys. */
    fun readClaimSnapshots(): Pair<List<Map<String, *>>, Set<String>> {
        val entries = runCatching { openPreferences()?.all }.getOrNull().orEmpty().filterKeys { it.startsWith(CLAIM_PREFIX) }
        return listOf(entries) to entries.keys
    }

    /**
     * The copies of [ownerKey]'s session in this store (live, and drain with [includeDrain]) whose
     * refresh token is one of [predecessors], and how many copies could not be read.
     */
    internal fun collectPending(ownerKey: String, predecessors: Set<String>, includeDrain: Boolean): Pair<List<SessionKey>, Int> {
        val copies = ArrayList<SessionKey>()
        var unread = 0
        for (drain in if (includeDrain) listOf(false, true) else listOf(false)) {
            val session = try {
                readCredential(if (drain) "drain_${ownerKey}_" else "")
            } catch (error: Exception) {
                unread++
                null
            } ?: continue
            if (session.ownerKey.key == ownerKey && session.refreshToken in predecessors) copies.add(SessionKey(this, drain, session))
        }
        return copies to unread
    }

    /** Writes the claim's tokens into the live or drain slot of [ownerKey]; returns whether it persisted. */
    fun restoreRefreshClaim(
        ownerKey: String,
        accessToken: String,
        refreshToken: String,
        drain: Boolean,
        predecessors: List<String>,
        verifiedSubject: String?,
    ): Boolean = synchronized(this) {
        val prefix = if (drain) "drain_${ownerKey}_" else ""
        val values = mutableMapOf<String, String?>(
            prefix + "access_token" to accessToken,
            prefix + "refresh_token" to refreshToken,
            prefix + "refresh_predecessors" to JSONArray(predecessors).toString(),
        )
        if (verifiedSubject != null) values[prefix + "verified_subject"] = verifiedSubject
        writeAll(values)
    }

    /**
     * Keeps [claim] in the cache and the claim preferences; a claim pending for no store is
     * dropped. Once persisted, this store's own copy of the claim is cleared.
     */
    internal fun saveClaim(claim: RefreshClaim): Boolean {
        val key = CLAIM_PREFIX + claim.ownerKey
        val done = claim.pendingStores.isEmpty()
        synchronized(claimLock) {
            claims = LinkedHashMap(claims).apply { if (done) remove(claim.ownerKey) else put(claim.ownerKey, claim) }
        }
        val prefs = claimPrefs() ?: return false
        val saved = try {
            prefs.edit().apply { if (done) remove(key) else putString(key, claim.toJson()) }.commit()
        } catch (error: Exception) {
            recordFailure(error)
            false
        }
        if (saved) {
            claimsSyncedAt = System.currentTimeMillis()
            if (key in claimIds && writeAll(mapOf(key to null))) claimIds = claimIds - key
        }
        return saved
    }
    /** Re-issues the ticket against the stored credential; true when that changed the ticket. */
    fun rebaseline(): Boolean = currentTicket().let { before -> resolveTicketState() != before }

    // ---- faults ----

    fun currentFault(): FaultKind = fault

    fun isOperational(): Boolean = openPreferences() != null && fault == FaultKind.NONE

    internal fun readState(): StoreStatus = resolveStatus()

    internal fun resolveStatus(): StoreStatus =
        try {
            prefs = null
            val sessions = ArrayList<NativeTrackingSession>()
            readCredential("")?.let { sessions.add(it) }
            sessions.addAll(collectDrainCredentials())
            TrackingAvailable(sessions, synchronized(unreadable) { unreadable.toList() }, emptyList())
        } catch (error: Exception) {
            TrackingUnavailable(KeystoreFaultClassifier.classify(error), error)
        }

    internal fun loadSessions(): StoreStatus = resolveStatus()

    fun health(): CredentialStore = this

    fun faultReporter(): CredentialStore = this

    fun lastFailureAt(): Long = lastFailure ?: 30_000L

    fun unreadableKeys(): List<String> = synchronized(unreadable) { unreadable.toList() }

    fun record(kind: FaultKind) {
        fault = kind
        lastFailure = System.currentTimeMillis()
    }

    fun recordFailure(error: Exception) {
        record(KeystoreFaultClassifier.classify(error))
    }

    fun identity(): CredentialStore = this

    /** The installation id of this store, created on first use. */
    fun installationId(): String = synchronized(this) {
        getString("installation_id")?.takeIf { it.isNotBlank() }
            ?: java.util.UUID.randomUUID().toString().also { writeAll(mapOf("installation_id" to it)) }
    }

    fun registration(): CredentialStore = this

    /** The stored installation id, or null while none has been created. */
    fun deviceId(): String? = getString("installation_id")?.takeIf { it.isNotBlank() }

    /**
     * Stores the session of a start request [payload] as the active, running record with a new
     * session generation. [authEpoch] is the epoch the caller checked the save against.
     */
    @Suppress("UNUSED_PARAMETER")
    fun saveProfile(payload: Map<*, *>, authEpoch: Long): SaveOutcome = synchronized(this) {
        fun text(key: String) = (payload[key] as? String)?.takeIf { it.isNotBlank() }
        val tenantId = text("tenantId")
        val employeeId = text("employeeId")
        val accessToken = text("accessToken")
        val refreshToken = text("refreshToken")
        if (tenantId == null || employeeId == null || accessToken == null || refreshToken == null) return SaveOutcome.NO_IDENTITY
        if (NativeCredentials.tokenMatchesIdentity(accessToken, tenantId, employeeId) != true) return SaveOutcome.OWNER_MISMATCH
        val apiBaseUrl = UrlSanitizer.sanitizeUrl(appContext, text("apiBaseUrl")) ?: return SaveOutcome.UNTRUSTED_ORIGIN
        if (openPreferences() == null) return SaveOutcome.STORE_UNUSABLE
        if (pendingRecoveryOwner() != null) return SaveOutcome.BLOCKED_BY_RECOVERY_PENDING
        val predecessors = (payload["refreshPredecessors"] as? List<*>)?.filterIsInstance<String>()
            ?: listOfNotNull(text("refreshPredecessor"))
        val values = mapOf(
            "attendance_record_id" to text("attendanceRecordId"), "tenant_id" to tenantId,
            "employee_id" to employeeId, "employee_name" to text("employeeName"), "api_base_url" to apiBaseUrl,
            "access_token" to accessToken, "refresh_token" to refreshToken, "installation_id" to installationId(),
            "refresh_predecessor" to text("refreshPredecessor"), "refresh_predecessors" to JSONArray(predecessors).toString(),
            "verified_subject" to text("verifiedSubject"), "session_generation" to (sessionGeneration() + 1).toString(),
            "running_v2" to "true",
        )
        if (writeAll(values)) SaveOutcome.SAVED else SaveOutcome.STORE_UNUSABLE
    }

    /**
     * Swaps refreshed tokens into [owner]'s record (active or drain slot), keeping the old refresh
     * token as predecessor, and records [revision] and [expiresAtMs] in the owner state. With
     * [expectedRefresh] set, nothing is written unless the stored refresh token is still that one.
     */
    fun commitTokens(
        owner: Credentials,
        accessToken: String,
        refreshToken: String,
        revision: String,
        expiresAtMs: Long?,
        expectedRefresh: String?,
    ): TokensCommitted? = synchronized(this) {
        val (active, drain) = findOwnerCredentials(owner)
        val record = active ?: drain ?: return null
        if (expectedRefresh != null && record.refreshToken != expectedRefresh) return null
        val prefix = if (active != null) "" else "drain_${owner.toStorageKey()}_"
        val written = writeAll(
            mapOf(
                prefix + "access_token" to accessToken,
                prefix + "refresh_token" to refreshToken,
                prefix + "refresh_predecessor" to record.refreshToken,
            )
        )
        if (!written) return null
        // The tokens stand even if the owner state cannot be updated.
        runCatching {
            TrackingStorageHelper.updateOwnerState(NativeCredentials.getDatabase(appContext), owner) {
                put("authenticationRevision", revision).put("accessTokenExpiresAtMs", expiresAtMs ?: JSONObject.NULL)
            }
        }
        TokensCommitted(owner, revision)
    }

    // ---- key vault: the per-owner token cache entries of this store ----

    fun keyVault(): CredentialStore = this

    fun removeKey(ownerKey: String): Boolean = writeAll(mapOf("token_cache_$ownerKey" to null))

    fun clear(): Boolean = openPreferences()?.edit()?.clear()?.commit() ?: false

    companion object {
        @Volatile
        @JvmField
        var instance: CredentialStore? = null

        private const val CLAIM_PREFIX = "refresh_claim_"
        private val CLAIM_STORE = StoreDescriptor("kf_native_tracking_refresh_claims", "_kf_native_tracking_refresh_claims")

        /** Adds each claim stored in [entries] to [claims]. */
        internal fun mergeClaims(entries: Map<String, *>, claims: MutableMap<String, RefreshClaim>) {
            for ((key, value) in entries) {
                if (key.startsWith(CLAIM_PREFIX) && value is String) RefreshClaim.fromJson(value)?.let { putClaim(claims, it) }
            }
        }

        /**
         * Puts [claim] under its owner unless the held claim is newer (the held claim lists
         * [claim]'s refresh token as a predecessor); the same refresh keeps both pending lists.
         */
        internal fun putClaim(claims: MutableMap<String, RefreshClaim>, claim: RefreshClaim) {
            val held = claims[claim.ownerKey]
            claims[claim.ownerKey] = when {
                held == null -> claim
                claim.refreshToken in held.refreshPredecessors -> held
                held.refreshToken == claim.refreshToken ->
                    held.copy(pendingStores = (held.pendingStores + claim.pendingStores).distinct(), hadPending = held.hadPending || claim.hadPending)
                else -> claim
            }
        }

        private val executor = Executors.newSingleThreadExecutor { Thread(it, "kf-credential-store") }

        /** The keys of one session record, without prefix. */
        @JvmField
        val RECORD_KEYS = listOf(
            "attendance_record_id", "tenant_id", "employee_id", "employee_name", "api_base_url", "access_token",
            "refresh_token", "config_json", "installation_id", "refresh_predecessor", "refresh_predecessors",
            "verified_subject", "session_generation",
        )

        /** Lifecycle states after which a shift takes no more points. */
        @JvmField
        val TERMINAL_STATES: Collection<String?> = listOf("closed", "drained", "checkout_confirmed")

        /** Statuses in which a check-out is queued or being sent. */
        @JvmField
        val CHECKOUT_STATUSES: Collection<String?> = listOf("checkout_pending", "checkout_retry", "checkout_blocked")

        /** Tracking statuses in which the service must not run. */
        @JvmField
        val STOPPED_STATUSES: Collection<String?> = listOf("stopped", "signed_out") + TERMINAL_STATES

        /** Removes values of the wrong type, which the typed readers could never read. */
        @JvmStatic
        fun purgeStaleKeys(prefs: SharedPreferences) {
            val stale = prefs.all.filterValues { it != null && it !is String }.keys
            if (stale.isNotEmpty()) prefs.edit().apply { stale.forEach { remove(it) } }.commit()
        }

        @JvmStatic
        fun migrateErasureMarkers(context: Context) {
            runCatching { TrackingStorageHelper.migrateEraseMarkers(NativeCredentials.getDatabase(context)) }
        }

        /**
         * Hands the active session of [ownerKey] over to drain mode: its record is copied under
         * the drain prefix, listed in drain_owners and the active keys cleared, in one write.
         */
        @JvmStatic
        fun handoverWithDefaults(store: CredentialStore, ownerKey: String, sessionGeneration: Long, mode: Int): Boolean =
            synchronized(store) {
                val prefs = store.openPreferences() ?: return false
                val record = store.readCredentialOrNull("") ?: return false
                if (record.ownerKey.toStorageKey() != ownerKey || store.sessionGeneration() != sessionGeneration) return false
                val prefix = "drain_${ownerKey}_"
                val values = LinkedHashMap<String, String?>()
                for (key in RECORD_KEYS) {
                    values[prefix + key] = store.readStringField(prefs, key)
                    values[key] = null
                }
                if (mode == 1) values[PersistentMap.ownerLifecycleKey(record.ownerKey)] = "closed"
                values["drain_owners"] = store.ledger.serializeList((store.readDrainOwners() - ownerKey) + ownerKey).value
                values["running_v2"] = null
                store.writeAll(values) && store.readCredentialOrNull(prefix) != null
            }
    }
}
