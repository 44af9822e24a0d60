/*
 * Decides whether and when an upload request may be sent, combining a per-owner retry delay, an
 * upload block tied to a credential, and a per-minute limit kept as reservation rows per
 * installation. Every check runs under the shared read lock and tests the owner stamp first, so a
 * stale owner gets false or Long.MAX_VALUE. canRequestUpload takes a slot, nextRetryAtElapsedMs
 * only looks, and applyRetryPolicy turns responses into stored retry timing.
 */
package app.tracking

import android.os.SystemClock
import app.tracking.status.TrackingStatusReporter
import app.tracking.storage.TrackingStorageHelper
import app.tracking.timing.JsonTimingHelper
import java.io.IOException
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.read
import org.json.JSONObject

/** Active session keys and the request-rate gating built on the stored retry timing. */
internal object RequestGate { @JvmField val activeSessions: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * A block counts only if it was recorded for this session's credential fingerprint, so a block
     * from another credential does not apply.
     */
    fun isUploadBlocked(db: TrackingDatabase, session: NativeTrackingSession): Boolean {
        val owner = TrackingStorageHelper.readOwnerState(db, session.toKey())
        return owner.has("uploadBlockedReason") && owner.optString("uploadBlockedCredential") == TrackingStatusReporter.credentialFingerprint(session)
    }

    @JvmStatic fun applyRetryPolicy(db: TrackingDatabase, key: Credentials, policy: UploadPolicy, response: TrackingHttpResponse?, resetFailures: Boolean, epoch: OwnerStamp) = DbLocks.rwLock.read {
        // A stale owner stamp, or a body text of native_rate_wait or request_reservation_failed,
        // leaves retry state untouched.
        if (TrackingStorageHelper.isStampCurrent(db, epoch) && !listOf("native_rate_wait", "request_reservation_failed").contains(response?.bodyText)) {
            // The currently stored delay becomes the minimum that RetryStateUpdater must not
            // undercut when replacing the timing.
            val minDelayMs = JsonTimingHelper.readRetryDelay(db, key)
            TrackingStorageHelper.updateOwnerState(
                db,
                key,
                RetryStateUpdater(response, resetFailures, minDelayMs, policy, db),
            )
        }
    }

    fun nextRetryAtElapsedMs(db: TrackingDatabase, session: NativeTrackingSession, policy: NativeTrackingPolicy, epoch: OwnerStamp): Long = DbLocks.rwLock.read {
        // Long.MAX_VALUE means no retry is scheduled.
        if (!TrackingStorageHelper.isStampCurrent(db, epoch) || isUploadBlocked(db, session)) return Long.MAX_VALUE
        val ownerRetryAtMs = JsonTimingHelper.toDeadlineElapsedMs(JsonTimingHelper.readRetryDelay(db, session.toKey()), db.receipts)
        val queue = TrackingStorageHelper.queueSnapshot(db, session.toKey())
        // Pending points older than 600000 ms switch from 30 requests per minute to the policy's
        // drain rate.
        val emergency = (queue.firstPendingAgeMs ?: 0L) > 10 * 60 * 1000L
        val perMinute = if (emergency) policy.upload.drainRequestsPerMinute else 30L
        // An empty queue needs no slot; otherwise the check only looks (reserve is false), so it
        // uses no capacity. The later of the two deadlines wins.
        val rateRetryAtMs = if (queue.pendingPoints == 0) 0L else reserveRequestSlot(db, session, perMinute, false)
        maxOf(ownerRetryAtMs, rateRetryAtMs)
    }

    /**
     * Returns zero while fewer than [perMinute] reservations are live, inserting one when [reserve]
     * is set. Otherwise returns the earliest reservation's end without reserving.
     */
    fun reserveRequestSlot(db: TrackingDatabase, session: NativeTrackingSession, perMinute: Long, reserve: Boolean): Long {
        // A perMinute of zero or less throws before the transaction starts.
        require(perMinute > 0)
        val writable = db.writableDatabase
        val now = db.receipts
        // Scan, cleanup and insert share one transaction; an exception skips
        // setTransactionSuccessful, so the finally rolls it all back.
        writable.beginTransaction()
        try {
            val key = session.toKey()
            val installationId = session.installationId
            JsonTimingHelper.prepareReservations(db, key)
            var count = 0L
            var earliest = Long.MAX_VALUE
            val rows = writable.rawQuery(
                "SELECT id, timing FROM kf_tracking_request_reservations WHERE installation_id = ? ORDER BY id",
                arrayOf(installationId),
            )
            rows.use { reservationRow ->
                while (reservationRow.moveToNext()) {
                    val id = reservationRow.getLong(0)
                    val timing = JSONObject(reservationRow.getString(1))
                    val remaining = JsonTimingHelper.computeTiming(timing,now){IllegalStateException("Invalid recorded timing")}
                    // Expired reservations are deleted as they are found, so only live ones count
                    // toward the limit.
                    if (remaining == BigInteger.ZERO) { writable.delete("kf_tracking_request_reservations","id = ?",arrayOf(id.toString())); continue }
                    count++
                    earliest = minOf(earliest, JsonTimingHelper.toDeadlineElapsedMs(remaining,now))
                    writable.execSQL("UPDATE kf_tracking_request_reservations SET timing = ? WHERE id = ?", arrayOf<Any>(timing.toString(), id))
                }
            }
            // With perMinute 30, 30 live rows return the earliest deadline; 29 return 0 and, when
            // reserving, insert a 60000 ms window row.
            val delay = if (count >= perMinute) earliest else 0L
            if (reserve && count < perMinute) {
                writable.execSQL(
                    "INSERT INTO kf_tracking_request_reservations (installation_id, timing) VALUES (?, ?)",
                    arrayOf(
                        installationId,
                        JsonTimingHelper.buildTiming(now, BigInteger.valueOf(60_000), "rate_window").toString(),
                    ),
                )
            }
            writable.setTransactionSuccessful()
            return delay
        } finally { writable.endTransaction() }
    }

    fun canRequestUpload(db: TrackingDatabase, session: NativeTrackingSession, points: List<LocationPoint>, policy: NativeTrackingPolicy, epoch: OwnerStamp): Boolean = DbLocks.rwLock.read {
        if (!TrackingStorageHelper.isStampCurrent(db, epoch)) return false
        try {
            if (isUploadBlocked(db, session)) return false
            if (JsonTimingHelper.readRetryDelay(db, session.toKey()) > BigInteger.ZERO) return false
            val unsynced = points.firstOrNull()
            // Emergency is judged by the age of the first given point only.
            val emergency = unsynced != null && JsonTimingHelper.pointAgeMillis(db, "kf_tracking_points", unsynced.id) > 10 * 60 * 1000L
            val perMinute = if (emergency) { policy.upload.drainRequestsPerMinute } else { 30L }
            // True only when a slot was free and is now reserved.
            return reserveRequestSlot(db, session, perMinute, true) == 0L
        } catch (e: Exception) {
            // Errors are recorded and rethrown as IOException, so callers see a failure rather
            // than false.
            TrackingStorageHelper.recordStorageError(db, session.toKey(), "request_reservation_failed", e)
            throw IOException("request_reservation_failed", e)
        }
    }

    fun releaseSession(key: Credentials) {
        // Drops the session key from activeSessions and clears its stored retry state.
        activeSessions.remove(key.toStorageKey()); JsonTimingHelper.clearRetryState(key)
    }
}
