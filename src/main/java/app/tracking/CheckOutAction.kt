/*
 * Sends a pending check-out to the server as a JSON POST and returns whether it was accepted,
 * should be retried or is blocked. The invoke method first rejects a ticket whose key differs from
 * the given owner. It then builds the body, adding photoUrl and recordedAt only when present, and
 * reads the owner stamp and the current policy. Before posting, it claims the owner's session in
 * RequestGate and a namespaced key in the uploader's pendingKeys, and the finally block releases
 * both. The response is cached, classified, possibly downgraded to RETRY, and handed to
 * CheckoutTask under the read lock before the outcome is returned.
 */
package app.tracking

import android.os.SystemClock
import app.tracking.health.HealthUtils
import app.tracking.storage.TrackingStorageHelper
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import app.tracking.status.TrackingStatusReporter

internal class CheckOutAction(
    private val ticket: NativeTrackingSession,
    private val service: LocationUploader,
) : Function2<Credentials, PendingCheckout, AckOutcome> {
    override fun invoke(
        owner: Credentials,
        pending: PendingCheckout,
    ): AckOutcome {
        // A ticket whose key no longer matches the owner sends nothing and reports RETRY.
        if (ticket.toKey() != owner) return AckOutcome.RETRY
        val body =
            JSONObject()
                .put("attendanceRecordId", pending.attendanceRecordId)
                .put("lat", pending.lat)
                .put("lng", pending.lng)
                .apply {
                    pending.photoUrl?.let { put("photoUrl", it) }
                    pending.recordedAt?.let { put("recordedAt", it) }
                }
        // The owner stamp is read once and reused as the retry epoch, the post tracker and the
        // read-lock argument, so all three refer to the same value.
        val ownerEpoch = TrackingStorageHelper.ownerStamp(service.dbHelper, ticket.toKey())
        val config = HealthUtils.getDatabaseForSession(service.appContext, ticket).currentPolicy.policy
        // Needs network, a supported app version, an elapsed retry window and no check-out already running for this owner.
        if (
            !service.hasInternet() ||
            HealthUtils.getVersionCodeLong(service.appContext) < config.version.minBuild ||
            RequestGate.nextRetryAtElapsedMs(service.dbHelper, ticket, config, ownerEpoch) >
            SystemClock.elapsedRealtime() ||
            !RequestGate.activeSessions.add(ticket.toKey().toStorageKey())
        ) {
            // Because activeSessions.add is the last operand, a session is claimed only when every
            // other check passed, and in that case the try below always follows.
            return AckOutcome.RETRY
        }
        // The finally releases the session claimed by activeSessions.add and the pending key,
        // including on the early RETRY below and when postJson throws.
        try {
            // The key is the store namespace, or "active" when it is null, joined to the owner
            // storage key; a second check-out already holding that key gets RETRY.
            if (!service.pendingKeys.add("${ticket.storeNamespace ?: "active"}:${ticket.toKey().toStorageKey()}")) {
                return AckOutcome.RETRY
            }
            val reservation =
                LocationUploader.postJson(
                    service, ticket,
                    "/attendance/check-out",
                    body,
                    tracker = ownerEpoch,
                )
            // The raw response is cached against the pending check-out before it is classified.
            service.outcomeCache.put(pending, reservation)
            // This is a shared holder: CheckoutTask receives the same Ref, so it sees the outcome
            // after any downgrade made below.
            val outcome = Ref.ObjectRef<AckOutcome>()
            outcome.element = TrackingStorageHelper.classifyAck(reservation)
            // A 401/403 only stays blocked while the authentication revision and credential still match.
            if (outcome.element == AckOutcome.BLOCKED && reservation.code in listOf(401, 403)) {
                if (
                    reservation.authenticationRevision ==
                    TrackingStorageHelper.readOwnerState(
                        service.dbHelper,
                        ticket.toKey(),
                    ).optString("authenticationRevision")
                ) {
                    val fingerprint =
                        runCatching {
                            service.store.findOwnerCredential(ticket.toKey())
                                ?.let { TrackingStatusReporter.credentialFingerprint(it) }
                        }.getOrNull()
                    // A missing or unreadable credential yields a null fingerprint, which matches
                    // only a null fingerprint in the response.
                    if (fingerprint != reservation.credentialFingerprint) {
                        outcome.element = AckOutcome.RETRY
                    }
                } else {
                    // The stored revision differs from the response's revision, so the block is
                    // treated as stale and retried.
                    outcome.element = AckOutcome.RETRY
                }
            }
            if (outcome.element == AckOutcome.RETRY) {
                // Every RETRY feeds the response into the upload retry policy without resetting
                // the failure count.
                RequestGate.applyRetryPolicy(
                    service.dbHelper,
                    ticket.toKey(),
                    config.upload,
                    reservation,
                    resetFailures = false,
                    epoch = ownerEpoch,
                )
            }
            service.runUnderReadLock(ownerEpoch, CheckoutTask(service, ticket, outcome, pending, reservation)::invoke)
            // The value returned is whatever outcome.element holds after CheckoutTask has run,
            // since both share the holder.
            return outcome.element
        } finally {
            RequestGate.releaseSession(ticket.toKey())
            service.pendingKeys.remove("${ticket.storeNamespace ?: "active"}:${ticket.toKey().toStorageKey()}")
        }
    }
}
