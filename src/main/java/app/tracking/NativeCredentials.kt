/*
 * Gathers static helpers for the native tracking layer. They decide whether refreshed tokens
 * should replace a stored session by comparing decoded JWT claims, open or rebuild the encrypted
 * preferences store and probe it for corruption, cache database and credential-store instances,
 * and enqueue the upload worker through WorkManager. The token checks all go through
 * decodeJwtPayload and readLongClaim, so a malformed token is treated as undecodable rather than
 * raising. Evidence and damaged-store history live as JSON arrays that the parse, merge, serialize
 * and describe helpers convert to and from entry lists. Upload scheduling sends its failures to
 * reportEnqueueFailure, which records a health event under the database read lock.
 */
package app.tracking

import android.content.Context
import android.content.SharedPreferences
import android.os.PowerManager
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import app.tracking.storage.TrackingStorageHelper
import com.pelnetec.pelnetec_mobile.tracking.TrackingUploadWorker
import encryption.EncryptedPrefsFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Duration
import java.util.Arrays
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields of its own; the functions read or write state kept in SessionRegistry,
 * TrackingDatabase, CredentialStore and LegacyWakeCleaner.
 */
internal object NativeCredentials {

    /**
     * An owner with no entry in the count map is treated as a count of zero, so this is true only
     * when a positive count is registered.
     */
    @JvmStatic
    fun isOwnerActive(ownerKey: String): Boolean =
        SessionRegistry.activeOwnersLock.withLock {
            (SessionRegistry.activeOwnerCounts[ownerKey]?.get() ?: 0) > 0
        }

    /**
     * Decides whether a freshly obtained token pair should overwrite the session. An incoming
     * token that decodes but belongs to another tenant or employee always yields false. Otherwise
     * the id values read from each token choose the path. For example, with equal ids, no version
     * claims, an incoming exp of 1000 and a current exp of 900, the exp comparison returns true.
     */
    @JvmStatic
    fun shouldReplaceTokens(
        current: NativeTrackingSession,
        newAccessToken: String,
        newRefreshToken: String,
        force: Boolean,
        rotatedRefreshToken: String? = null,
        requestCredentialSubject: String? = null,
        acceptedRefreshTokens: List<String> = listOfNotNull(rotatedRefreshToken),
    ): Boolean {
        val currentRefreshToken = current.refreshToken
        val currentAccessToken = current.accessToken
        // An identical pair counts as accepted, so delivering the same tokens twice is not treated
        // as a conflict.
        if (currentAccessToken == newAccessToken && currentRefreshToken == newRefreshToken) {
            return true
        }

        val incomingJwt = decodeJwtPayload(newAccessToken)
        val existingJwt = decodeJwtPayload(currentAccessToken)
        // An undecodable incoming token skips the ownership check and reaches the exp comparison
        // with a null incomingExp, so it can only win when force is set and the current token has
        // no exp either.
        if (
            incomingJwt == null ||
            isTokenOwnedBy(
                current.tenantId,
                current.employeeId,
                newAccessToken,
                requestCredentialSubject,
            )
        ) {
            // Blank ids are treated as absent, so a token lacking the claim compares as null.
            val incomingId = incomingJwt?.optString("")?.takeUnless { it.isBlank() }
            val existingId = existingJwt?.optString("")?.takeUnless { it.isBlank() }
            // With force set, any difference in ids wins, including one side missing an id.
            if (force && incomingId != existingId) {
                return true
            }
            if (incomingId != null && existingId != null) {
                if (incomingId != existingId) {
                    return force
                }
                // Version claims are compared when both tokens carry them, otherwise expiry.
                val versionKey = if (
                    readLongClaim(incomingJwt, "") != null && readLongClaim(existingJwt, "") != null
                ) {
                    ""
                } else {
                    "exp"
                }
                val incomingVersion = readLongClaim(incomingJwt, versionKey)
                if (incomingVersion != null) {
                    val currentVersion = readLongClaim(existingJwt, versionKey)
                    if (currentVersion != null) {
                        // Equal versions replace only when the stored refresh token is one the
                        // caller has accepted. For example, version 7 against 7 is accepted only
                        // if currentRefreshToken appears in acceptedRefreshTokens.
                        if (
                            incomingVersion > currentVersion ||
                            incomingVersion == currentVersion && currentRefreshToken in acceptedRefreshTokens
                        ) {
                            return true
                        }
                    }
                }
            } else {
                // Reached when at least one token lacks an id. Equal expiries replace, because the
                // test is >=. For example, incoming 500 against current 500 gives true, while
                // incoming null against current 500 gives false even with force.
                val incomingExp = readLongClaim(incomingJwt, "exp")
                val currentExp = readLongClaim(existingJwt, "exp")
                val replace = if (incomingExp == null) {
                    force && currentExp == null
                } else {
                    currentExp == null || incomingExp >= currentExp
                }
                if (replace) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Paths are matched exactly, except attendance, which matches any path under its prefix. For
     * example, "/auth/refresh?x=1" falls through to "other".
     */
    @JvmStatic
    fun endpointCategory(path: String): String {
        if (path == "/locations/batch/v2") {
            return "location"
        }
        if (path == "/tracking/health-events/batch") {
            return "health"
        }
        if (path == "/tracking/native-policy") {
            return "policy"
        }
        if (path == "/auth/refresh") {
            return "auth"
        }
        if (path.startsWith("/attendance/")) {
            return "attendance"
        }
        return "other"
    }

    /**
     * First tries to wrap the existing keystore key through EncryptedPrefsFactory. Any exception
     * there, including a missing alias or entry, becomes null and leads to the androidx MasterKey
     * path below.
     */
    @JvmStatic
    fun openSecurePreferences(context: Context): SharedPreferences {
        var preferences: SharedPreferences? = runCatching {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            if (!keyStore.containsAlias("_androidx_security_master_key_")) {
                throw TrackingStoreUnavailableException(FaultKind.UNKNOWN)
            }
            val entry = keyStore.getEntry("_androidx_security_master_key_", null) as? KeyStore.SecretKeyEntry
                ?: throw TrackingStoreUnavailableException(FaultKind.UNKNOWN)
            EncryptedPrefsFactory.create(context, "FlutterSecureStorage", "_androidx_security_master_key_", entry.secretKey, true)
        }.getOrNull()
        if (preferences == null) {
            val sharedPreferences = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)
            // Everything except the two keyset entries counts as stale data.
            val stale = sharedPreferences.all.keys.filter { key ->
                key != "__androidx_security_crypto_encrypted_prefs_key_keyset__" &&
                    key != "__androidx_security_crypto_encrypted_prefs_value_keyset__"
            }
            // Entries whose keysets are gone can never be decrypted, so they are dropped.
            if (stale.isNotEmpty()) {
                // Stale entries are wiped only when neither keyset entry survives. If either
                // keyset remains, the data is kept for the encrypted store to open.
                val hasKeyset = sharedPreferences.all.keys.any { key ->
                    key == "__androidx_security_crypto_encrypted_prefs_key_keyset__" ||
                        key == "__androidx_security_crypto_encrypted_prefs_value_keyset__"
                }
                if (!hasKeyset) {
                    val editor = sharedPreferences.edit()
                    for (key in stale) {
                        editor.remove(key)
                    }
                    // commit writes synchronously, so the removals are persisted before this
                    // function returns.
                    editor.commit()
                }
            }
            // Describes an AES-256 GCM key with no padding, usable for both encrypting and
            // decrypting, under the same alias that the first attempt looked up.
            val spec = KeyGenParameterSpec.Builder(
                "_androidx_security_master_key_",
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setEncryptionPaddings("NoPadding")
                .setBlockModes("GCM")
                .setKeySize(256)
                .build()
            // MasterKey.Builder reuses the alias if the keystore already has it and generates a
            // key from the spec otherwise.
            val masterKey = MasterKey.Builder(context, "_androidx_security_master_key_")
                .setKeyGenParameterSpec(spec)
                .build()
            // AES256_SIV encrypts preference names deterministically, so the same name always maps
            // to the same stored key, while AES256_GCM protects the values.
            preferences = EncryptedSharedPreferences.create(
                context,
                "FlutterSecureStorage",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
        return preferences
    }

    /**
     * The fast path skips the lock only when the cached instance was built for this exact Context
     * object, compared by identity. Otherwise the per-context map supplies or creates an instance,
     * and that instance becomes the cached one. Alternating between two contexts therefore takes
     * the lock on every call.
     */
    @JvmStatic
    fun getDatabase(context: Context): TrackingDatabase {
        val cached = TrackingDatabase.instance
        if (cached != null && cached.context === context) {
            return cached
        }
        return synchronized(TrackingDatabase.instanceLock) {
            val instances = TrackingDatabase.instances
            var database = instances[context]
            if (database == null) {
                database = TrackingDatabase(context, SecurePrefsProvider(context, 0), true)
                instances[context] = database
            }
            TrackingDatabase.instance = database
            database
        }
    }

    @JvmStatic
    fun startDaemonThread(name: String, block: () -> Unit) {
        // The thread is marked daemon before start, so it does not keep the process alive on its
        // own; exceptions from block are not caught here.
        val thread = Thread({ block() }, name)
        thread.isDaemon = true
        thread.start()
    }

    /**
     * The lock is not reference-counted, so a single release frees it however many times it was
     * acquired. The timeout is at least 1 ms, so a timeoutMs of 0 becomes 1 and the lock still
     * auto-releases. The start time uses elapsedRealtime, which keeps counting during deep sleep.
     */
    @JvmStatic
    fun acquireAttemptWakeLock(context: Context, timeoutMs: Long): WakeLockDeadline {
        val eventSink: (JSONObject) -> Unit = {}
        val lock = context.getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FieldApp:tracking-attempt")
        lock.setReferenceCounted(false)
        val durationMs = timeoutMs.coerceAtLeast(1L)
        lock.acquire(durationMs)
        val wakeLock = WakeLockDeadline(lock, SystemClock.elapsedRealtime(), durationMs, eventSink)
        wakeLock.logEvent("acquired", false)
        return wakeLock
    }

    /**
     * A token must split into exactly three dot-separated parts, and the middle part is decoded as
     * URL-safe Base64 JSON. Any failure yields null; for example, "a.b" returns null.
     */
    @JvmStatic
    fun decodeJwtPayload(token: String): JSONObject? =
        runCatching {
            require(token.split('.').size == 3)
            val bytes = Base64.decode(token.split('.')[1], Base64.URL_SAFE or Base64.NO_WRAP)
            JSONObject(String(bytes, Charsets.UTF_8))
        }.getOrNull()

    /**
     * Returns null when the token cannot be decoded, false when the tenant claim differs, and true
     * when the employee claim is blank or equal.
     */
    @JvmStatic
    fun tokenMatchesIdentity(token: String, tenantId: String, employeeId: String): Boolean? {
        val claims = decodeJwtPayload(token) ?: return null
        if (claims.optString("tenant_id") != tenantId) {
            return false
        }
        // employee_id is preferred, and employeeId is read only when employee_id is absent.
        val claimedEmployee = claims.optString("employee_id", claims.optString("employeeId"))
        return claimedEmployee.isBlank() || claimedEmployee == employeeId
    }

    /**
     * Stores each entry's digest, byte length and raw key next to its metadata; loadHistory
     * recomputes these and rejects any row that no longer matches.
     */
    @JvmStatic
    fun toJsonHistory(history: List<DamagedSecureStore>): String =
        JSONArray(
            history.map { item ->
                JSONObject()
                    .put("sha256", item.sha256Hex())
                    .put("bytes", item.byteLength())
                    .put("recordedAtMs", item.at)
                    .put("reported", item.reported)
                    .put("faultKey", item.faultKey)
                    .put("rawKey", item.historyRawKey())
            },
        ).toString()

    /**
     * Unlike toJsonHistory, this view leaves out the reported flag and the raw key.
     */
    @JvmStatic
    fun describeHistory(entries: List<DamagedSecureStore>): ArrayList<Map<String, Any?>> =
        ArrayList(
            entries.map { item ->
                mapOf(
                    "sha256" to item.sha256Hex(),
                    "recordedAtMs" to item.at,
                    "bytes" to item.byteLength(),
                    "faultKey" to item.faultKey,
                )
            },
        )

    /**
     * A null input yields an empty list, and malformed JSON throws from the JSONArray constructor.
     */
    @JvmStatic
    fun parseEvidence(json: String?): List<SecureStoreEntry> {
        if (json == null) {
            return emptyList()
        }
        val array = JSONArray(json)
        return (0 until array.length()).map { index ->
            val item = array.get(index)
            // A bare string element becomes an unreported entry with timestamp 0. Any element that
            // is neither a string nor an object throws.
            if (item is String) {
                SecureStoreEntry(item, 0L, false)
            } else {
                if (item !is JSONObject) {
                    throw IllegalArgumentException("invalid evidence entry")
                }
                SecureStoreEntry(
                    item.getString("value"),
                    item.getLong(""),
                    item.getBoolean("reported"),
                )
            }
        }
    }

    /**
     * Always writes the object form, with the same field names parseEvidence reads, so a written
     * array parses back entry for entry.
     */
    @JvmStatic
    fun toJsonEvidence(entries: List<SecureStoreEntry>): String =
        JSONArray(
            entries.map { entry ->
                JSONObject()
                    .put("value", entry.value)
                    .put("", entry.at)
                    .put("reported", entry.reported)
            },
        ).toString()

    @JvmStatic
    fun scheduleUpload(
        context: Context,
        isCancelled: () -> Boolean = { false },
        lease: LeaseHandle? = null,
        awaitEnqueue: Boolean = false,
        reportCompletion: Boolean = false,
    ) {
        // Any Throwable, including a timeout from the awaited enqueue, is swallowed here and
        // recorded without an explicit session or owner stamp.
        try {
            enqueueUploadWork(context, isCancelled, lease, awaitEnqueue, reportCompletion)
        } catch (error: Throwable) {
            // Enqueue failures are recorded as health events instead of propagating.
            reportEnqueueFailure(context, error, null, null)
        }
    }

    @JvmStatic
    fun enqueueUploadWork(
        context: Context,
        isCancelled: () -> Boolean,
        lease: LeaseHandle?,
        awaitEnqueue: Boolean,
        reportCompletion: Boolean,
    ) {
        // Cancellation is checked before each step that reads storage or touches WorkManager, so a
        // cancelled caller stops without enqueuing.
        if (isCancelled()) return
        val session = CredentialStore(context).readCredentialOrNull("")
        if (isCancelled()) return
        // The backoff comes from the active policy, or 30 s when no credential exists, and the
        // builder floors it at 10 s. For example, a policy value of 5000 ms becomes 10000 ms.
        val backoffMs = if (session != null) {
            TrackingPolicyStore.forCredential(context, session).currentPolicy.policy.upload.backoffInitialMs
        } else {
            30_000L
        }
        if (isCancelled()) return
        val work = OneTimeWorkRequest.Builder(TrackingUploadWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                Duration.ofMillis(backoffMs.coerceAtLeast(10_000L)),
            )
            .apply {
                // The tag lets the completion path below find completion wakes that are already
                // enqueued.
                if (reportCompletion) {
                    addTag("kf_native_tracking_report_completion")
                }
            }
            .build()
        if (isCancelled()) return

        // WorkManager is obtained from the application context, so the caller's context is not
        // held by it.
        val appContext = context.applicationContext
        val manager = WorkManager.getInstance(appContext)
        var budgetMs = 2_000L

        if (reportCompletion) {
            // A completion wake is only submitted when none is already enqueued.
            TrackingUploadWorker.enqueueLock.withLock {
                if (!isCancelled()) {
                    val existing = try {
                        manager.getWorkInfos(
                            WorkQuery.Builder
                                .fromTags(listOf("kf_native_tracking_report_completion"))
                                .addStates(listOf(WorkInfo.State.ENQUEUED))
                                .build(),
                        ).get(2_000L, TimeUnit.MILLISECONDS)
                    } catch (error: Exception) {
                        // A failed or timed-out query is treated as finding nothing, so an error
                        // produces an extra wake rather than none.
                        Log.w("TrackingStorage", "report_completion_query_failed; submitting wake", error)
                        emptyList()
                    }
                    if (existing.isEmpty() && !isCancelled()) {
                        try {
                            // Only a timeout is converted to EnqueueTimeoutException; any other
                            // failure from the result propagates unchanged.
                            manager.enqueue(work).result.get(2_000L, TimeUnit.MILLISECONDS)
                        } catch (error: TimeoutException) {
                            throw EnqueueTimeoutException(2_000L)
                        }
                    }
                }
            }
            // The completion path never touches the unique upload chain.
            return
        }

        if (isCancelled()) return
        // KEEP leaves an existing unfinished unique upload in place and drops the new request.
        val operation = manager.enqueueUniqueWork(
            "kf_native_tracking_upload",
            ExistingWorkPolicy.KEEP,
            work,
        )
        if (awaitEnqueue) {
            // The wait must end before the lease runs out, with a safety margin.
            if (lease != null) {
                val remainingMs = lease.deadlineElapsedMs - SystemClock.elapsedRealtime()
                // Half a second is reserved before the lease deadline. For example, 1200 ms
                // remaining gives min(2000, 700) = 700 ms, and 300 ms remaining gives -200, which
                // is floored to a zero wait below.
                budgetMs = minOf(2_000L, remainingMs.coerceAtLeast(0L) - 500L)
            }
            val waitMs = budgetMs.coerceAtLeast(0L)
            try {
                operation.result.get(waitMs, TimeUnit.MILLISECONDS)
            } catch (error: TimeoutException) {
                throw EnqueueTimeoutException(waitMs)
            }
        }
    }

    // True only when the master key works but the store fails authentication on every attempt.
    @JvmStatic
    fun isSecureStoreCorrupted(context: Context): Boolean {
        // Both attempts must show an authentication-tag failure. Any attempt where the key is
        // missing or fails the probe returns false for the whole function at once.
        return (1..2).all {
            val key = runCatching {
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                if (!keyStore.containsAlias("_androidx_security_master_key_")) {
                    throw TrackingStoreUnavailableException(FaultKind.UNKNOWN)
                }
                val entry = keyStore.getEntry("_androidx_security_master_key_", null) as? KeyStore.SecretKeyEntry
                    ?: throw TrackingStoreUnavailableException(FaultKind.UNKNOWN)
                entry.secretKey
            }.getOrNull() ?: return false
            // Encrypts and decrypts a fixed probe with the keystore key to prove the key itself
            // still works.
            val roundTrip = runCatching {
                val probe = "kf-store-probe".toByteArray(Charsets.UTF_8)
                val encrypt = Cipher.getInstance("AES/GCM/NoPadding")
                encrypt.init(Cipher.ENCRYPT_MODE, key)
                val sealed = encrypt.doFinal(probe)
                val decrypt = Cipher.getInstance("AES/GCM/NoPadding")
                // Decryption reuses the IV that the encrypting cipher generated and a 128-bit tag
                // length.
                decrypt.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, encrypt.iv))
                if (!Arrays.equals(decrypt.doFinal(sealed), probe)) {
                    throw IllegalStateException("round trip")
                }
            }
            if (roundTrip.isFailure) {
                return false
            }
            val failure = runCatching {
                EncryptedPrefsFactory.create(context, "FlutterSecureStorage", "_androidx_security_master_key_", key, false)
            }.exceptionOrNull()
            // Walks at most eight links of the cause chain looking for AEADBadTagException, so a
            // deeply wrapped tag failure is not detected.
            generateSequence(failure) { it.cause }.take(8).any { it is AEADBadTagException }
        }
    }

    /**
     * The tenant must match. A null tenantId never equals the string that optString returns, so it
     * always yields false.
     */
    @JvmStatic
    fun isTokenOwnedBy(tenantId: String?, employeeId: String?, access: String, subject: String?): Boolean {
        val claims = decodeJwtPayload(access)
        if (claims != null && claims.optString("tenant_id") == tenantId) {
            val claimedEmployee = claims.optString("employee_id", claims.optString("employeeId"))
            // A present employee claim is decisive; a mismatch returns false even if the subject
            // would have matched.
            if (!claimedEmployee.isBlank()) {
                return claimedEmployee == employeeId
            }
            // Tokens without an employee claim are matched by their verified subject.
            if (!subject.isNullOrBlank() && claims.optString("sub") == subject) {
                return true
            }
        }
        return false
    }

    /**
     * Produces 64 lowercase hex characters from the owner's storage key.
     */
    @JvmStatic
    fun hashQueueOwner(owner: Credentials): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(owner.toStorageKey().toByteArray(Charsets.UTF_8))
        // Masking with 0xff formats each byte as unsigned, so -1 becomes "ff" and not a negative
        // number.
        return digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    /**
     * A missing index yields an empty list. Every error, such as a missing raw value, a mismatch
     * or bad JSON, propagates, so one bad row fails the whole load.
     */
    @JvmStatic
    fun loadHistory(plain: StoreAccess): ArrayList<DamagedSecureStore> {
        val encoded = plain.getString("secure_store_history_damaged_index") ?: "[]"
        val raw = JSONArray(encoded)
        return (0 until raw.length()).mapTo(ArrayList()) {
            val row = raw.getJSONObject(it)
            val rawKey = row.getString("rawKey")
            val value = plain.getString(rawKey) ?: throw IllegalArgumentException(
                "damaged history record unavailable"
            )
            val item = DamagedSecureStore(
                value,
                row.getLong("recordedAtMs"),
                row.getBoolean("reported"),
                row.getString("faultKey"),
            )
            // Rejects any row whose recomputed digest, length or raw key differs from what
            // toJsonHistory stored.
            require(
                item.sha256Hex() == row.getString("sha256") &&
                    item.byteLength() == row.getInt("bytes") &&
                    item.historyRawKey() == rawKey
            ) { "damaged history record mismatch" }
            item
        }
    }

    @JvmStatic
    fun reportEnqueueFailure(
        context: Context,
        throwable: Throwable,
        explicitSession: Credentials?,
        ownerEpoch: OwnerStamp?,
    ) {
        // Everything runs inside runCatching, so a failure while reporting is dropped silently.
        runCatching {
            val appContext = context.applicationContext
            val credentials = CredentialStore(appContext)
            // A separate database instance is opened and closed by use, rather than the cached one
            // from getDatabase.
            val db = TrackingDatabase(appContext, SecurePrefsProvider(appContext, 0))
            db.use {
                DbLocks.rwLock.readLock().withLock {
                    // A stale owner stamp returns from the whole function, so nothing is recorded.
                    if (!TrackingStorageHelper.isStampCurrent(db, ownerEpoch)) return
                    val session = explicitSession ?: credentials.readCredentialOrNull("")?.toKey()
                    db.insertHealthEvent(
                        session,
                        "upload_worker_enqueue_failed",
                        "warning",
                        JSONObject()
                            .put("engine", "native_android_v1")
                            .put("error", throwable.javaClass.simpleName)
                            .put(
                                "outcome",
                                if (throwable is EnqueueTimeoutException) {
                                    "unacknowledged"
                                } else {
                                    "rejected"
                                },
                            )
                            .put(
                                "waitedMs",
                                (throwable as? EnqueueTimeoutException)?.timeoutMillis
                                    ?: JSONObject.NULL,
                            ),
                        if (explicitSession == null) {
                            // The attendance record is attached only when the session was read
                            // from the store, not when the caller passed one.
                            credentials.readCredentialOrNull("")?.attendanceRecordId
                        } else {
                            null
                        },
                    )
                }
            }
        }
    }

    /**
     * Entries are deduplicated by digest, and an incoming value replaces an existing one with the
     * same digest as unreported with the current time. LinkedHashMap keeps the replaced entry at
     * its original position.
     */
    @JvmStatic
    fun mergeEvidence(
        existing: List<SecureStoreEntry>,
        incoming: Collection<String>,
        maxBytes: Int,
    ): ArrayList<SecureStoreEntry> {
        val now = System.currentTimeMillis()
        val bySha = LinkedHashMap<String, SecureStoreEntry>()
        for (entry in existing) {
            bySha[entry.sha256Hex()] = entry
        }
        for (value in incoming) {
            val entry = SecureStoreEntry(value, now, false)
            bySha[entry.sha256Hex()] = entry
        }
        // Reported entries older than 30 days are dropped.
        val retained = ArrayList(
            bySha.values.filterNot { entry ->
                entry.reported && now - entry.at >= 2_592_000_000L
            },
        )
        // Oldest reported entries are dropped until the serialized form fits.
        while (true) {
            // The whole list is serialized again on each pass, so the byte check always reflects
            // the current list.
            if (toJsonEvidence(retained).toByteArray(Charsets.UTF_8).size <= maxBytes) {
                return retained
            }
            // Only reported entries are ever evicted, oldest first. For example, with one reported
            // entry left and the list still too large, that entry is removed and the size is
            // checked again.
            val oldestReported = retained
                .filter { it.reported }
                .minByOrNull { it.at }
                ?: break
            retained.remove(oldestReported)
        }
        // Reached when no reported entries remain and the unreported ones still exceed maxBytes.
        throw EvidenceBudgetFullException()
    }

    @JvmStatic
    fun hashTokenCacheEntry(access: String, refresh: String): String {
        // Encoding the pair as a JSON array keeps it unambiguous, so ("a.b", "c") and ("a", "b.c")
        // hash differently.
        val pair = JSONArray(listOf(access, refresh)).toString()
        val digest = MessageDigest.getInstance("SHA-256").digest(pair.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    @JvmStatic
    fun describeEvidence(entries: List<SecureStoreEntry>): ArrayList<Map<String, Any>> =
        ArrayList(
            entries.map { entry ->
                mapOf(
                    "sha256" to entry.sha256Hex(),
                    "bytes" to entry.value.toByteArray(Charsets.UTF_8).size,
                    "recordedAtMs" to entry.at,
                    "reported" to entry.reported,
                )
            },
        )

    @JvmStatic
    fun readLongClaim(json: JSONObject?, name: String): Long? {
        val value = json?.opt(name)
        // Only JSON numbers are read; a string such as "123" yields null, and a fractional value
        // is truncated.
        return (value as? Number)?.toLong()
    }

    @JvmStatic
    fun isSameTokenLineage(current: NativeTrackingSession, access: String): Boolean {
        // Ownership is checked against the session's verified subject. The id and subject are then
        // compared only when the stored token carries them, and an undecodable token on either
        // side yields false.
        if (isTokenOwnedBy(current.tenantId, current.employeeId, access, current.verifiedSubject)) {
            val existingJwt = decodeJwtPayload(current.accessToken)
            if (existingJwt != null) {
                val incomingJwt = decodeJwtPayload(access)
                if (incomingJwt != null) {
                    val existingId = existingJwt.optString("")
                    if (existingId.isBlank() || existingId == incomingJwt.optString("")) {
                        val subject = existingJwt.optString("sub")
                        if (subject.isBlank() || existingJwt.optString("sub") == incomingJwt.optString("sub")) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /**
     * Uses double-checked creation. The side threads start only on the call that creates the
     * store, and the compare-and-set lets at most one legacy cleanup start while one is running or
     * after one has finished.
     */
    fun getStore(context: Context): CredentialStore {
        val existing = CredentialStore.instance
        if (existing != null) {
            return existing
        }
        synchronized(this) {
            var store = CredentialStore.instance
            if (store == null) {
                store = CredentialStore(context)
                CredentialStore.instance = store
                if (!LegacyWakeCleaner.cleaned.get() && LegacyWakeCleaner.cleaning.compareAndSet(false, true)) {
                    val appContext = context.applicationContext
                    val cleanup = Thread({ LegacyWakeCleaner.cleanLegacyWake(appContext) }, "kf-legacy-wake-cleanup")
                    cleanup.isDaemon = true
                    cleanup.start()
                }
                val migration = Thread({ CredentialStore.migrateErasureMarkers(context) }, "kf-erasure-marker-migration")
                migration.isDaemon = true
                migration.start()
            }
            return store
        }
    }
}
