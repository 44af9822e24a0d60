package app.tracking

import android.content.Context
import android.os.Looper
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import com.pelnetec.pelnetec_mobile.tracking.TrackingUploadWorker
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.read
import org.json.JSONObject
import app.tracking.storage.TrackingStorageHelper

/**
 * The tracking subsystem's single mutation owner. Serialises credential and queue mutations
 * on one single-thread [executor]. [write] blocks the caller until its task has run and must
 * not be called on the main looper; [postToExecutor] posts and forgets.
 */
class TrackingCoordinator(context: Context) {

    internal val appContext = context.applicationContext
    /**
     * One thread, so every task submitted here runs in submission order and never concurrently
     * with another.
     */
    private val executor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "TrackingCoordinator") }
    @JvmField internal val credentialStore = CredentialStore(appContext)
    /** Fresh per coordinator. */
    private val eventLog =
        TrackingDatabase(appContext, SecurePrefsProvider(appContext))
    /** When this coordinator was created. */
    val startedAtMs = System.currentTimeMillis()
    /** The current queue-owner epoch. */
    @Volatile @JvmField var epoch: Long = 0L

    /** Owner-loss generation compared by [isGenerationCurrent]. */
    val generation = AtomicLong(0L)

    /** The capture admission waiting to be completed by [completeCapture]. */
    val pendingCapture = AtomicReference<PendingCapture?>(null)

    /** The most recently revoked permit. */
    @Volatile internal var lastHeldSnapshot: CommittedSnapshot? = null
        private set

    /** The committed capture snapshot; set by [completeCapture], cleared by [revokeCapture]. */
    internal val activeSnapshot = AtomicReference<CommittedSnapshot?>(null)

    /** Generation of the pending saves and resumes; bumped by [prepareSave] and [flushPending]. */
    @JvmField val pendingGeneration = AtomicLong(0L)

    /** Profiles saved through this coordinator. */
    @Volatile var savedCount = 0L

    /** Rebaselines that changed the store. */
    @Volatile var rebaselineCount = 0L

    internal val db: TrackingDatabase get() = eventLog
    internal val pointStore: TrackingDatabase get() = eventLog
    val store: CredentialStore get() = credentialStore
    val sessionStore: CredentialStore get() = credentialStore

    /** Invalidation token bumped on every revocation. */
    val sequence = AtomicLong()
    val activeWriteCount = AtomicLong(0L)

    /**
     * Fire-and-forget: the caller does not wait, and an exception thrown by the task reaches the
     * worker thread's uncaught handler, not the caller.
     */
    fun postToExecutor(task: () -> Unit) {
        executor.execute { task() }
    }

    /**
     * Adopts tokens refreshed for [owner]. Returns false when the native credential belongs to
     * another owner and throws when there is no native credential at all.
     */
    fun adoptRefreshedTokens(
        owner: Credentials,
        accessToken: String,
        refreshToken: String,
        running: Boolean,
        predecessors: List<String>,
    ): Boolean {
        // Owner-state stamp taken before any mutation.
        val stamp = TrackingStorageHelper.ownerStamp(eventLog, owner)
        val store = credentialStore
        val record = store.findOwnerCredential(owner)
        // No credential for this owner: throw only when there is no native credential at all;
        // otherwise another owner holds it, so return false.
        if (record == null) {
            if (store.findCredential(null) == null) {
                throw CredentialUnavailableException("no_native_credential")
            }
            return false
        }
        // Identical tokens are already stored, so nothing is written and no repair is scheduled.
        if (record.accessToken == accessToken && record.refreshToken == refreshToken) return true
        val claims = NativeCredentials.decodeJwtPayload(accessToken)
        if (claims != null) {
            val employeeId = claims.optString("employee_id")
            // The owner match is enforced only when the access token's claims decode and carry a
            // non-blank employee_id.
            if (!employeeId.isNullOrBlank() &&
                !NativeCredentials.shouldReplaceTokens(record, accessToken, refreshToken, running, acceptedRefreshTokens = predecessors)
            ) {
                throw CredentialOwnerMismatchException()
            }
        }
        val fingerprint = CredentialFingerprint(appContext).compute(
            record.apiBaseUrl, record.tenantId, record.employeeId, accessToken, refreshToken, store.namespaceInfo().alias,
        )
        // Blocks until the commit has run on the executor. The stamp taken before any mutation is
        // carried into it and into the repair.
        write(CredentialCommit(this, owner, record, running, fingerprint, accessToken, refreshToken, predecessors, stamp))
        scheduleCredentialRepair(owner, stamp)
        return true
    }

    private fun isAdmissionCurrent(
        admission: PendingCapture,
        revision: Long,
        expectedGeneration: Long,
        captureId: String,
    ): Boolean =
        pendingCapture.get() == admission &&
            revision == sequence.get() &&
            isGenerationCurrent(expectedGeneration) &&
            TrackingStorageHelper.isOwnerTokenCurrent(admission.erasure) &&
            PelneTecTrackingService.isCaptureSessionActive(captureId)

    /**
     * Returns the active permit only while it still matches the given identity, the current
     * ticket, the owner state and the persisted running/lifecycle flags.
     */
    internal fun findValidSnapshot(ownerKey: String, attendanceRecordId: String, generation: Long, captureId: String): CommittedSnapshot? {
        val permit = activeSnapshot.get() ?: return null
        val ticket = permit.authority
        val owner = permit.owner
        if (owner.storageKey != ownerKey || permit.attendanceRecordId != attendanceRecordId ||
            permit.startGeneration != generation || permit.captureSessionId != captureId ||
            permit.revocationRevision != sequence.get()) return null
        val credentials = credentialStore
        if (ticket != credentials.currentTicket() || !isGenerationCurrent(generation) ||
            !TrackingStorageHelper.isStampCurrent(eventLog, permit.erasure)) return null
        val running = credentials.isRunning()
        val boundable = credentials.currentFault() in listOf(FaultKind.TRANSIENT, FaultKind.UNKNOWN)
        // A stopped store keeps the permit only while its fault is TRANSIENT or UNKNOWN.
        if (!running && !boundable) return null
        if (credentials.health().unreadableKeys().any { it == "config_json" || it == "session_generation" }) return null
        if (running) {
            // While running, the stored credential must still name this owner and record, and the
            // session generation must be unchanged.
            val credential = credentials.readCredentialOrNull("")
            if (credential == null || credential.toKey() != owner || credential.attendanceRecordId != attendanceRecordId ||
                credentials.readSessionGeneration() != permit.sessionGeneration) return null
        }
        val prefs = credentials.openPreferences()
        if (prefs != null) {
            // A wrongly typed value counts as disabled or terminal. Any other read error is
            // ignored and does not reject the permit.
            val disabledV2 = try {
                prefs.getString("running_v2", null) != "true"
            } catch (error: ClassCastException) {
                true
            } catch (error: Exception) {
                false
            }
            val terminal = try {
                prefs.getString("shift_${owner.storageKey}_lifecycle", null) in CredentialStore.TERMINAL_STATES
            } catch (error: ClassCastException) {
                true
            } catch (error: Exception) {
                false
            }
            if (disabledV2 || terminal) return null
        }
        return if (activeSnapshot.get() != permit || ticket != credentials.currentTicket()) null else permit
    }

    /**
     * True when either the committed permit or the pending admission belongs to owner.
     */
    fun isOwnerActive(owner: Credentials): Boolean =
        activeSnapshot.get()?.owner == owner || pendingCapture.get()?.owner == owner

    fun clearCaptureSession(owner: Credentials) {
        TrackingStorageHelper.updateOwnerState(eventLog, owner) { remove("captureSessionId") }
    }

    internal fun currentSnapshot(): CommittedSnapshot? {
        val permit = activeSnapshot.get() ?: return null
        val captureId = permit.captureSessionId
        // Full validation runs only while the service still reports this capture session active.
        if (PelneTecTrackingService.isCaptureSessionActive(captureId)) {
            return findValidSnapshot(permit.owner.storageKey, permit.attendanceRecordId, permit.startGeneration, captureId)
        }
        return null
    }

    fun isGenerationCurrent(expectedGeneration: Long): Boolean =
        generation.get() == expectedGeneration

    /**
     * Enqueues a credential repair for [owner] on WorkManager while its owner state is still
     * current. Enqueue failures are reported, never thrown; the service is notified either way.
     */
    internal fun scheduleCredentialRepair(owner: Credentials, token: OwnerStamp?) {
        var effective = token
        try {
            // Uses its own short-lived database, closed by use, rather than eventLog.
            val repair = TrackingDatabase(appContext, SecurePrefsProvider(appContext)).use { database ->
                val stamp = token ?: TrackingStorageHelper.ownerStamp(database, owner)
                effective = stamp
                DbLocks.rwLock.read {
                    if (TrackingStorageHelper.isStampCurrent(database, stamp)) {
                        var ownerToken: String? = null
                        TrackingStorageHelper.updateOwnerState(database, owner) {
                            val issued = UUID.randomUUID().toString()
                            put("repairOwnerToken", issued)
                            ownerToken = issued
                        }
                        ownerToken
                    } else {
                        null
                    }
                }
            }
            if (repair != null) {
                // A missing credential or any policy failure falls back to 30_000 ms. The value is
                // the backoff base, floored at 10_000: a policy of 5_000 gives 10_000.
                val repairDelay = runCatching {
                    CredentialStore(appContext).findOwnerCredential(owner)?.let { record ->
                        TrackingPolicyStore.forCredential(appContext, record).currentPolicy.policy.upload.backoffInitialMs
                    }
                }.getOrNull() ?: 30_000L
                val request = OneTimeWorkRequestBuilder<TrackingUploadWorker>()
                    .setInputData(workDataOf("repairOwnerToken" to repair))
                    .addTag("credential_repair")
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, Duration.ofMillis(repairDelay.coerceAtLeast(10_000L)))
                    .build()
                val operation = WorkManager.getInstance(appContext.applicationContext)
                    .enqueueUniqueWork("kf_native_tracking_upload_repair_$repair", ExistingWorkPolicy.REPLACE, request)
                try {
                    // Waits at most 2 s. A timeout becomes EnqueueTimeoutException and is reported
                    // by the catch below.
                    operation.result.get(2_000L, TimeUnit.MILLISECONDS)
                } catch (error: TimeoutException) {
                    throw EnqueueTimeoutException(2_000L)
                }
            }
        } catch (error: Throwable) {
            NativeCredentials.reportEnqueueFailure(appContext, error, owner, effective ?: OwnerStamp(owner, -1L))
        }
        PelneTecTrackingService.onCredentialRepair(owner)
    }

    @JvmName("applyRevocation") internal fun applyRevocation(revocation: CaptureRevocation?) {
        val database = eventLog
        val pending = revocation?.pending
        if (pending != null) {
            val erasure = pending.erasure
            DbLocks.rwLock.read {
                if (TrackingStorageHelper.isOwnerTokenCurrent(erasure)) {
                    TrackingStorageHelper.updateOwnerState(database, pending.owner) {
                        // Removes the session id only if it is still the revoked capture's, so a
                        // newer session's id is kept.
                        if (optString("captureSessionId") == pending.captureId) remove("captureSessionId")
                    }
                }
            }
        }
        // A null revocation, or one without a permit, stops here.
        val permit = revocation?.permit ?: return
        val stamp = permit.erasure
        DbLocks.rwLock.read {
            if (TrackingStorageHelper.isStampCurrent(database, stamp)) {
                TrackingStorageHelper.updateOwnerState(database, permit.owner) {
                    if (optString("captureSessionId") == permit.captureSessionId) remove("captureSessionId")
                }
            }
        }
    }

    fun revokeCaptureAsync() {
        val revocation = revokeCapture()
        // In-memory revocation takes effect at once; the stored session-id cleanup runs later on
        // the executor.
        postToExecutor { applyRevocation(revocation) }
    }

    /** Invalidates the pending admission and the active permit and hands both back. */
    @JvmName("revokeCapture") internal fun revokeCapture(): CaptureRevocation {
        // Bumped first, so any admission or permit carrying the previous revision fails
        // isAdmissionCurrent and findValidSnapshot.
        sequence.incrementAndGet()
        val pending = pendingCapture.getAndSet(null)
        val permit = activeSnapshot.getAndSet(null)
        if (permit != null) {
            // Left unchanged when no permit was active.
            lastHeldSnapshot = permit
        }
        return CaptureRevocation(permit, pending)
    }

    fun revokeCaptureNow() {
        // Same as revokeCaptureAsync, but the storage cleanup runs on the calling thread.
        applyRevocation(revokeCapture())
    }

    /**
     * The stored credential as a map, or null when there is none, a recovery is pending, or it
     * belongs to another tenant/employee than the given non-blank ones.
     */
    fun storedSnapshot(tenantId: String?, employeeId: String?): Map<String, Any?>? {
        val status = credentialStore.resolveStatus()
        if (status is TrackingUnavailable) {
            throw TrackingStoreUnavailableException(status.fault, credentialStore.health().lastFailureAt())
        }
        // Any status other than TrackingAvailable or TrackingUnavailable is rejected.
        if (status !is TrackingAvailable) throw NoWhenBranchMatchedException()
        val record = try {
            credentialStore.readPrimary()
        } catch (exception: Exception) {
            throw TrackingStoreUnavailableException(
                KeystoreFaultClassifier.classify(exception),
                credentialStore.health().lastFailureAt(),
            )
        }
        if (record != null) {
            // A pending recovery hides an existing record.
            if (credentialStore.pendingRecoveryOwner() != null) return null
            if (credentialStore.currentFault() != FaultKind.NONE) {
                throw TrackingStoreUnavailableException(credentialStore.currentFault())
            }
            // The tenant/employee filter applies only when both arguments are non-blank.
            if (tenantId != null && tenantId.isNotBlank() &&
                employeeId != null && employeeId.isNotBlank() &&
                (
                    record.tenantId != tenantId
                        || record.employeeId != employeeId
                    )
            ) {
                return null
            }
            return mapOf(
                "isRunning" to credentialStore.persistedRunningFlag(),
                "accessToken" to record.accessToken,
                "refreshToken" to record.refreshToken,
                "refreshPredecessor" to record.refreshPredecessor,
                "refreshPredecessors" to record.refreshPredecessors,
                "tenantId" to record.tenantId,
                "employeeId" to record.employeeId,
                "installationId" to record.installationId,
                "epoch" to epoch,
            )
        }
        return null
    }

    fun logStaleWrite(operation: String, stampedEpoch: Long?) {
        val database = eventLog
        val credentialOwner = credentialStore.readCredentialOrNull("")?.toKey()
        database.insertHealthEvent(credentialOwner, "stale_write_ignored",
            "info", JSONObject().put("engine", "native_android_v1").put("operation", operation)
                .put("stampedEpoch", stampedEpoch ?: -1L).put("currentEpoch", epoch))
    }

    fun updateEpoch(expectedEpoch: Long, newEpoch: Long) {
        // Compare-and-set on the executor: a mismatched expectedEpoch leaves epoch unchanged, and
        // the Boolean result is discarded.
        write<Boolean> {
            if (epoch == expectedEpoch) {
                epoch = newEpoch
                true
            } else {
                false
            }
        }
    }

    /**
     * The ticket must carry the current epoch and also pass its owner ledger's validation.
     */
    fun matchesEpoch(ticket: OperationTicket): Boolean =
        ticket.epoch == epoch &&
            credentialStore.forOwner(ticket.storeNamespace).ticketLedger.validate(ticket)

    /**
     * Completes [admission] into the active permit while it is still current and the stored
     * credential, ticket and owner state agree with it. The pending admission is cleared
     * afterwards unless no permit was published and the store is in a retryable fault.
     */
    fun completeCapture(admission: PendingCapture) {
        val database = eventLog
        val store = credentialStore
        val owner = admission.owner
        val attendanceRecordId = admission.record
        val expectedGeneration = admission.generation
        val captureId = admission.captureId
        val revision = admission.revision
        if (!isAdmissionCurrent(admission, revision, expectedGeneration, captureId)) return
        try {
            // Refreshes state when the fault might have cleared.
            if (store.currentFault() in listOf(FaultKind.TRANSIENT, FaultKind.UNKNOWN)) store.readState()
            if (!store.isOperational()) return
            store.resolveTicketState()
            val record = store.readPrimary() ?: return
            val ticket = store.currentTicket() as? Active ?: return
            if (record.toKey() != owner || record.attendanceRecordId != attendanceRecordId || ticket.owner != owner ||
                TrackingStorageHelper.optNonBlankString(TrackingStorageHelper.readOwnerState(database, owner), "captureSessionId") != captureId ||
                !store.setRunningFlag(true)
            ) return
            val permit = CommittedSnapshot(
                owner, attendanceRecordId, ticket, expectedGeneration, captureId, store.sessionGeneration(), revision,
                store.activeDescriptorOrThrow().prefsName, TrackingStorageHelper.ownerStamp(database, owner),
            )
            if (isAdmissionCurrent(admission, revision, expectedGeneration, captureId) && store.currentTicket() == ticket) {
                activeSnapshot.set(permit)
            }
        } catch (error: Exception) {
            // Failures are recorded, not rethrown; the finally block still decides whether to drop
            // the admission.
            store.health().recordFailure(error)
        } finally {
            // The admission is kept for a retry only when no permit is active, the ticket is not
            // denied and the fault is TRANSIENT or UNKNOWN.
            if (activeSnapshot.get() != null || store.currentTicket() is Denied ||
                store.currentFault() !in listOf(FaultKind.TRANSIENT, FaultKind.UNKNOWN)
            ) {
                // compareAndSet leaves a newer admission untouched.
                pendingCapture.compareAndSet(admission, null)
            }
        }
    }

    /**
     * Undoes a start saved under [authEpoch] that did not go through: the running flag is cleared
     * unless a sign-out or a later save has moved on since [startRequest].
     */
    fun rollbackStart(authEpoch: Long, startRequest: Long) {
        write {
            if (epoch == authEpoch && pendingGeneration.get() <= startRequest + 1) credentialStore.setRunningFlag(false)
        }
    }

    /** A save supersedes every save or resume scheduled before it. */
    fun prepareSave() {
        pendingGeneration.incrementAndGet()
    }

    /** Drops the pending admission and the permit (and their stored session ids) and supersedes pending saves. */
    fun flushPending() {
        pendingGeneration.incrementAndGet()
        revokeCaptureNow()
    }

    /** A capture still held for [owner] must be dropped before its check-out is queued. */
    fun needsReset(owner: Credentials): Boolean = isOwnerActive(owner)

    fun reset() = flushPending()

    /** A queued check-out makes every ticket issued before it stale. */
    fun markCheckoutPending(owner: Credentials) {
        epoch += 1
    }

    /** Forgets what this coordinator still holds for a stopped [owner]. */
    fun purgeOwner(owner: Credentials) {
        clearCaptureSession(owner)
        if (lastHeldSnapshot?.owner == owner) lastHeldSnapshot = null
    }

    fun reportFailure(operation: String, error: Throwable?) {
        runCatching {
            eventLog.insertHealthEvent(credentialStore.readCredentialOrNull("")?.ownerKey, "coordinator_write_failed", "warning",
                JSONObject().put("engine", "native_android_v1").put("operation", operation)
                    .put("error", error?.javaClass?.simpleName ?: JSONObject.NULL))
        }
    }

    /**
     * Runs [task] on [executor] and blocks until it has completed. Must not be called on the
     * main looper.
     */
    fun <T> write(task: () -> T): T {
        val looper = Looper.myLooper()
        val mainLooper = Looper.getMainLooper()
        // Threads without a looper get null from myLooper(). The null check keeps them from
        // matching when there is no main looper either.
        if (mainLooper != null && looper == mainLooper) {
            throw IllegalStateException("TrackingCoordinator.write() called on the main looper \u2014 it blocks. Register the channel on a background TaskQueue, or post the work.")
        }
        // Blocks until done; a task's exception arrives wrapped in ExecutionException. Calling
        // this from a task already on the executor would wait forever on the single thread.
        return executor.submit(Callable { task() }).get()
    }

    companion object {
        /**
         * JvmField exposes this as a static field to Java callers.
         */
        @Volatile
        @JvmField
        var instance: TrackingCoordinator? = null

        /** The process-wide coordinator, created on first use. */
        @JvmStatic
        fun getInstance(context: Context): TrackingCoordinator =
            instance ?: synchronized(this) { instance ?: TrackingCoordinator(context).also { instance = it } }

        val helpers get() = this

        fun forContext(context: Context): TrackingCoordinator = getInstance(context)

        fun getLedger(context: Context): ShiftLedger = getInstance(context).credentialStore.ledger
    }
}
