/*
 * Packs several deferred tracking steps into one zero-argument function object. The primary
 * constructor takes four untyped slots plus a mode, and invoke casts the slots back according to
 * that mode. The secondary constructors fix the mode and place each argument in the slot its
 * branch reads, so a new branch needs the same slot order in both places. The steps record a
 * capture attempt, apply a changed tracking policy, apply a checkout acknowledgement, commit
 * refreshed tokens, save a profile, resume tracking and log a checkout result. Several steps
 * re-check the owner, epoch or generation before writing, so a stale task ends without changing
 * state.
 */
package app.tracking

import android.os.SystemClock
import location.LocationTag
import app.ops.LambdaAdapter
import app.tracking.status.TrackingStatusReporter
import keys.PersistentMap
import app.state.StateReset
import app.tokens.TokenExpiry
import app.tracking.storage.TrackingStorageHelper
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import java.time.Instant
import kotlin.concurrent.read
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Deferred tracking work: [mode] selects the step, the other fields hold the values it captured.
internal class CheckoutTask(
    val subject: Any?,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val mode: Int,
) : () -> Any? {

    /**
     * Builds a mode 3 token commit. refreshToken goes into the second slot and accessToken into
     * the third, the reverse of the parameter order, which is what branch 3 expects.
     */
    constructor(
        coordinator: TrackingCoordinator,
        owner: Credentials,
        accessToken: String,
        refreshToken: String,
        revision: String,
    ) : this(coordinator, owner, refreshToken, accessToken, revision, 3)

    /**
     * Builds the mode 6 log task. The outcome reference lands in the first slot and the session in
     * the second, matching the casts in the else branch.
     */
    constructor(
        reporter: LocationUploader,
        session: NativeTrackingSession,
        outcome: Ref.ObjectRef<*>,
        pending: PendingCheckout,
        response: TrackingHttpResponse,
    ) : this(reporter, outcome, session, pending, response, 6)

    /**
     * Builds a mode 1 policy update, with the new policy in the first slot and the owner key in
     * the third.
     */
    constructor(
        service: PelneTecTrackingService,
        ownerKey: String,
        session: NativeTrackingSession,
        updated: NativeTrackingPolicy,
        previous: NativeTrackingPolicy,
    ) : this(service, updated, session, ownerKey, previous, 1)

    /**
     * Builds a mode 5 resume, with recordId in the third slot and the owner in the fourth. Modes
     * 0, 2 and 4 have no shorthand and must be built through the primary constructor.
     */
    constructor(
        authEpoch: Long,
        coordinator: TrackingCoordinator,
        generation: Long,
        owner: Credentials,
        recordId: String?,
    ) : this(authEpoch, coordinator, generation, recordId, owner, 5)

    /**
     * Returns Unit for modes 0, 1 and 6, a Boolean for modes 2 and 3, a Triple for mode 4 and a
     * ResumeOutcome for mode 5. Any other mode falls into the logging branch, and a slot of the
     * wrong type fails with a ClassCastException.
     */
    override fun invoke(): Any? {
        return when (mode) {
            0 -> {
                val service = subject as PelneTecTrackingService
                val attempt = first as LocationTag
                val session = second as NativeTrackingSession
                val eventName = third as String
                val details = fourth as JSONObject
                // Reading the lateinit database fails fast before the lock is taken.
                service.db
                DbLocks.rwLock.read {
                    // The capture is written only if the attempt's owner token is still current.
                    // The check runs under the shared read lock, so the check and the write see
                    // the same state; otherwise the attempt is dropped without a trace.
                    if (TrackingStorageHelper.isOwnerTokenCurrent(attempt)) {
                        // The event name gets an _attempt suffix, so an event named checkout is
                        // recorded as checkout_attempt.
                        CaptureRecorder(service, service.db).recordCapture(
                            session,
                            eventName + "_attempt",
                            details,
                        )
                    }
                }
                Unit
            }
            1 -> {
                val service = subject as PelneTecTrackingService
                val ownerKey = third as String
                val session = second as NativeTrackingSession
                val updated = first as NativeTrackingPolicy
                val previous = fourth as NativeTrackingPolicy
                // Only applies while the same owner is still the one being tracked.
                if (service.ownerKey == ownerKey &&
                    service.sessionKey(service.store.readCredentialOrNull("")) == ownerKey &&
                    service.store.isTracking()
                ) {
                    // Retention is applied before the owner state is replaced, and the returned
                    // state becomes the service's capture context.
                    TrackingStorageHelper.applyQuarantineRetention(service.db, session.owner(), updated.retention)
                    service.captureContext = TrackingStorageHelper.updateOwnerState(
                        service.db,
                        session.owner(),
                        LambdaAdapter(updated, 9),
                    )
                    // After storing the state, the service refreshes its storage state and
                    // re-requests location updates. It uses the current request's interval, or the
                    // default when no request exists, and then restarts the stationary timeout.
                    service.updateStorageState()
                    val request = service.locationRequest
                    service.requestLocationUpdates(if (request != null) request.intervalMs else service.defaultFixIntervalMs)
                    service.scheduleStationaryTimeout()
                    val deadline = service.fixDeadlineElapsedMs
                    if (deadline != null) {
                        // The pending tick is removed first so that only the rescheduled one stays
                        // posted.
                        service.mainHandler.removeCallbacks(service.fixTickRunnable)
                        // Shift the pending deadline by the change in offset between the two configs.
                        val shifted = deadline - previous.capture.stationaryFreshFixEveryMs + updated.capture.stationaryFreshFixEveryMs
                        // Example: a deadline of 100000 ms, a previous fresh-fix interval of 60000
                        // and a new interval of 30000 give 70000, so the tick moves 30000 ms
                        // earlier.
                        service.fixDeadlineElapsedMs = shifted
                        // A deadline already in the past yields a zero delay, so the tick still
                        // runs on the handler's next pass instead of being skipped.
                        service.mainHandler.postDelayed(
                            service.fixTickRunnable,
                            (shifted - SystemClock.elapsedRealtime()).coerceAtLeast(0L),
                        )
                    }
                    // Runtime state is published only when the update was applied; a stale owner
                    // leaves everything untouched.
                    service.publishRuntimeState()
                }
                Unit
            }
            2 -> {
                val outcome = subject as AckOutcome
                val response = first as TrackingHttpResponse?
                val coordinator = second as TrackingCoordinator
                val owner = third as Credentials
                val pending = fourth as PendingCheckout
                // A 401/403 block only counts while the credentials it was sent with are still current.
                if (outcome == AckOutcome.BLOCKED && setOf<Int?>(401, 403).contains(response?.code)) {
                    // A missing response yields a null code, which is not in the set, so these
                    // checks are skipped. Each return leaves invoke with false at once, skipping
                    // both the ledger and the failure report.
                    if (response?.authenticationRevision !=
                        TrackingStorageHelper.readOwnerState(coordinator.db, owner).optString("authenticationRevision")
                    ) {
                        return false
                    }
                    // The response fingerprint must equal the fingerprint of the owner's stored
                    // credential. When no credential is stored, the response fingerprint must be
                    // null to pass.
                    val fingerprint = response?.credentialFingerprint
                    val session = coordinator.store.findOwnerCredential(owner)
                    if (fingerprint != (if (session != null) TrackingStatusReporter.credentialFingerprint(session) else null)) {
                        return false
                    }
                }
                val ledger = coordinator.store.forNamespace(pending.storeNamespace).ledger
                val ledgerStore = ledger.store
                val generation = pending.generation
                val current = ledger.pendingCheckout(owner)
                // The outcome is applied only when the ledger's pending checkout has the same
                // record and generation and the status is still checkout_pending. A newer checkout
                // or any other status makes it a no-op.
                val applied = if (current != null && current.attendanceRecordId == pending.attendanceRecordId &&
                    current.generation == generation && ledger.status(owner) == "checkout_pending"
                ) {
                    when (outcome) {
                        // The write result becomes the return value, so a failed write counts as
                        // not applied.
                        AckOutcome.CONFIRMED -> ledger.markConfirmed(owner, Instant.now().toString())
                        AckOutcome.ABANDON -> ledgerStore.writeAll(
                            mapOf(
                                PersistentMap.pendingCheckoutKey(owner) to null,
                                PersistentMap.statusKey(owner) to "drained",
                            )
                        )
                        // BLOCKED only records the generation and leaves the pending checkout in
                        // place.
                        AckOutcome.BLOCKED -> ledgerStore.writeAll(
                            mapOf(PersistentMap.blockedGenerationKey(owner) to generation.toString())
                        )
                        // RETRY never changes the ledger and is never reported as a failure.
                        AckOutcome.RETRY -> false
                    }
                } else {
                    false
                }
                // Non-retry outcomes that were not applied are reported with the outcome name, for
                // example applyCheckoutOutcome:CONFIRMED.
                if (!applied && outcome != AckOutcome.RETRY) {
                    coordinator.reportFailure("applyCheckoutOutcome:" + outcome.name, null)
                }
                applied
            }
            3 -> {
                val coordinator = subject as TrackingCoordinator
                val owner = first as Credentials
                val refreshToken = second as String
                val accessToken = third as String
                val revision = fourth as String
                // The expiry passed in is derived from the new access token.
                if (coordinator.store.commitTokens(
                        owner,
                        accessToken,
                        refreshToken,
                        revision,
                        TokenExpiry.expiryOf(accessToken),
                        null,
                    ) is TokensCommitted
                ) {
                    // Only a TokensCommitted result notifies the service of the repaired
                    // credential. Any other commit result is reported and returns false.
                    PelneTecTrackingService.onCredentialRepair(owner)
                    true
                } else {
                    coordinator.reportFailure("commitRefreshedTokens", null)
                    false
                }
            }
            4 -> {
                val authEpoch = subject as Long
                val coordinator = first as TrackingCoordinator
                val generation = second as Long
                val payload = third as Map<*, *>
                val onSaved = fourth as (NativeTrackingSession) -> Any?
                if (coordinator.epoch != authEpoch) {
                    // A changed auth epoch or a newer pending generation means a later save has
                    // replaced this one. In that case it returns SUPERSEDED without touching the
                    // store.
                    Triple(SaveOutcome.SUPERSEDED, null, null)
                } else if (coordinator.pendingGeneration.get() != generation) {
                    Triple(SaveOutcome.SUPERSEDED, null, null)
                } else {
                    coordinator.prepareSave()
                    val db = coordinator.db
                    val store = coordinator.store
                    val deviceId = store.registration().deviceId()
                    // The owner stamp is taken before the save, for the owner built from the
                    // payload ids and the registered device. Without a device id there is no
                    // snapshot, and nothing is restored later.
                    val snapshot = if (deviceId != null) {
                        val tenantId = payload["tenantId"] as? String ?: ""
                        val employeeId = payload["employeeId"] as? String ?: ""
                        TrackingStorageHelper.ownerStamp(db, Credentials(tenantId, employeeId, deviceId))
                    } else {
                        null
                    }
                    // After a SAVED result, onSaved receives the active session read back from the
                    // store. savedCount grows even when no session could be read.
                    val result = store.saveProfile(payload, authEpoch)
                    var restoredOwner: Credentials? = null
                    if (result == SaveOutcome.SAVED) {
                        val saved = store.readActiveSession(null)
                        if (saved != null) {
                            onSaved.invoke(saved)
                        }
                        coordinator.savedCount += 1L
                        // The restore happens only if the active owner after the save is the
                        // snapshot's owner and its stamp is still current under the read lock.
                        val owner = store.readActiveSession(null)?.owner()
                        // The saved profile belongs to the snapshotted owner: put its queue state back.
                        if (owner != null && snapshot != null && snapshot.owner == owner) {
                            DbLocks.rwLock.read {
                                if (TrackingStorageHelper.isStampCurrent(db, snapshot)) {
                                    TrackingStorageHelper.updateOwnerState(db, owner, StateReset(18))
                                }
                            }
                            // restoredOwner is set whenever the owners match, even when the stamp
                            // check skipped the state update.
                            restoredOwner = owner
                        }
                    }
                    // The triple holds the save outcome, the owner whose state was restored or
                    // null, and the stamp snapshot or null.
                    Triple(result, restoredOwner, snapshot)
                }
            }
            5 -> {
                val authEpoch = subject as Long
                val coordinator = first as TrackingCoordinator
                val generation = second as Long
                val owner = fourth as Credentials
                val recordId = third as String?
                if (coordinator.epoch != authEpoch) {
                    // Uses the same stale checks as mode 4. In addition, the stored credential
                    // must still belong to this owner.
                    ResumeOutcome.SUPERSEDED
                } else if (coordinator.pendingGeneration.get() != generation) {
                    ResumeOutcome.SUPERSEDED
                } else {
                    val session = coordinator.store.readCredentialOrNull("")
                    if (session?.owner() != owner) {
                        ResumeOutcome.SUPERSEDED
                    } else {
                        val ledger = coordinator.store.ledger
                        val pending = ledger.pendingCheckout(owner)
                        // A pending checkout or a stored checkout record with the same recordId
                        // keeps the checkout; a null recordId never matches.
                        if (pending != null && recordId != null && pending.attendanceRecordId == recordId) {
                            ResumeOutcome.CHECKOUT_STILL_PENDING
                        } else if (ledger.checkoutRecordId(owner) != null && recordId != null &&
                            ledger.checkoutRecordId(owner) == recordId
                        ) {
                            ResumeOutcome.CHECKOUT_STILL_PENDING
                        } else if (pending == null && recordId != null &&
                            CredentialStore.CHECKOUT_STATUSES.contains(ledger.status(owner)) &&
                            ledger.status(owner) != "closed"
                        ) {
                            // With no pending checkout but a checkout status other than closed, a
                            // close is still running, so tracking must not resume.
                            ResumeOutcome.CLOSING_IN_PROGRESS
                        } else {
                            // Captured before the reset so the result can tell whether an older
                            // checkout was discarded.
                            val hadCheckout = pending != null || ledger.checkoutRecordId(owner) != null
                            val ledgerStore = ledger.store
                            // Back to plain tracking: clear every checkout key of the owner.
                            if (!ledgerStore.writeAll(
                                    mapOf(
                                        PersistentMap.statusKey(owner) to "tracking",
                                        PersistentMap.pendingCheckoutKey(owner) to null,
                                        PersistentMap.checkoutRecordKey(owner) to null,
                                        PersistentMap.blockedGenerationKey(owner) to null,
                                    )
                                )
                            ) {
                                // FAILED is returned if the combined write fails. Otherwise the
                                // outcome reports whether a checkout was dropped.
                                ResumeOutcome.FAILED
                            } else if (hadCheckout) {
                                ResumeOutcome.SUPERSEDED_OLD_CHECKOUT
                            } else {
                                ResumeOutcome.TRACKING
                            }
                        }
                    }
                }
            }
            else -> {
                val reporter = subject as LocationUploader
                val session = second as NativeTrackingSession
                val outcomeRef = first as Ref.ObjectRef<*>
                val pending = third as PendingCheckout
                val response = fourth as TrackingHttpResponse
                // Each outcome maps to its own event name, and ABANDON is logged as
                // record_not_found.
                val event = when (outcomeRef.element as AckOutcome) {
                    AckOutcome.CONFIRMED -> "shift_checkout_confirmed"
                    AckOutcome.BLOCKED -> "shift_checkout_blocked"
                    AckOutcome.ABANDON -> "shift_checkout_record_not_found"
                    AckOutcome.RETRY -> "shift_checkout_retry"
                }
                // BLOCKED and ABANDON are logged as critical; CONFIRMED and RETRY are logged as
                // info.
                val severity = when (outcomeRef.element as AckOutcome) {
                    AckOutcome.BLOCKED, AckOutcome.ABANDON -> "critical"
                    else -> "info"
                }
                val details = JSONObject()
                    .put("attendanceRecordId", pending.attendanceRecordId)
                    .put("generation", pending.generation)
                val statusCode = response.code
                val bodyText = response.bodyText
                // put returns the same JSONObject, so details, withStatus and payload are one
                // object that collects every field.
                val withStatus = details.put("statusCode", statusCode)
                // The body is not guaranteed to be JSON.
                val alreadyClosed = try {
                    // Only a boolean true under alreadyClosed counts; a missing key, any other
                    // value or an unparsable body gives false.
                    JSONObject(bodyText).opt("alreadyClosed") == true
                } catch (e: Exception) {
                    false
                }
                // The message holds at most the first 300 characters of the body.
                val payload = withStatus
                    .put("alreadyClosed", alreadyClosed)
                    .put("message", bodyText.take(300))
                reporter.logEvent(session, event, severity, payload)
                Unit
            }
        }
    }
}
