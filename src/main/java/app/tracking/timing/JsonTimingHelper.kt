package app.tracking.timing

import android.os.SystemClock
import app.tracking.Credentials
import app.tracking.SecurePrefsProvider
import app.tracking.TrackingDatabase
import app.tracking.storage.TrackingStorageHelper
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Boot-safe waits. A timing is {boot, elapsedAt, delayMs, wallAt, source}: within one boot the
 * remaining time follows elapsedRealtime; after a reboot it falls back to the wall clock once and
 * is restamped onto the new boot.
 */
internal object JsonTimingHelper {
    private val preparedOwners: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun buildTiming(receipts: SecurePrefsProvider, delayMs: BigInteger, source: String): JSONObject =
        JSONObject()
            .put("boot", receipts.bootCount())
            .put("elapsedAt", SystemClock.elapsedRealtime())
            .put("delayMs", delayMs.max(BigInteger.ZERO).toString())
            .put("wallAt", System.currentTimeMillis())
            .put("source", source)

    /** Remaining wait of [timing]; a malformed one throws what [invalid] gives. */
    fun computeTiming(timing: JSONObject, receipts: SecurePrefsProvider, invalid: () -> Exception): BigInteger {
        val delay = timing.optString("delayMs").toBigIntegerOrNull()
        if (delay == null || delay.signum() < 0 || !timing.has("elapsedAt") || !timing.has("wallAt")) throw invalid()
        val elapsedAt = timing.getLong("elapsedAt")
        val now = SystemClock.elapsedRealtime()
        val boot = receipts.bootCount()
        if (timing.optString("boot") == boot && !boot.startsWith("unknown:")) {
            if (now < elapsedAt) throw invalid()
            return delay.subtract(BigInteger.valueOf(now - elapsedAt)).max(BigInteger.ZERO)
        }
        // Another boot: the wall clock is the only link. A clock set back keeps the whole wait.
        val wallElapsed = System.currentTimeMillis() - timing.getLong("wallAt")
        val remaining = if (wallElapsed < 0) delay else delay.subtract(BigInteger.valueOf(wallElapsed)).max(BigInteger.ZERO)
        timing.put("boot", boot).put("elapsedAt", now).put("delayMs", remaining.toString())
            .put("wallAt", System.currentTimeMillis())
        return remaining
    }

    /** Remaining wait of a stored retry timing; an invalid one is noted through [put] and counts as none. */
    fun readRetryTiming(timing: JSONObject, receipts: SecurePrefsProvider, put: (String, Any?) -> Unit): BigInteger =
        try {
            computeTiming(timing, receipts) { IllegalStateException("Invalid recorded timing") }
        } catch (e: IllegalStateException) {
            put("timingDiagnostic", "retry_timing_invalid")
            BigInteger.ZERO
        }

    /** The elapsedRealtime at which [remaining] ends; Long.MAX_VALUE when it does not fit. */
    fun toDeadlineElapsedMs(remaining: BigInteger, receipts: SecurePrefsProvider): Long {
        val end = BigInteger.valueOf(SystemClock.elapsedRealtime()).add(remaining.max(BigInteger.ZERO))
        return if (end.bitLength() < 64) end.toLong() else Long.MAX_VALUE
    }

    /** Remaining retry wait stored for [key]; an unreadable timing counts as none. */
    fun readRetryDelay(db: TrackingDatabase, key: Credentials): BigInteger {
        val timing = TrackingStorageHelper.readOwnerState(db, key).optJSONObject("retryTiming") ?: return BigInteger.ZERO
        return runCatching { computeTiming(timing, db.receipts) { IllegalStateException("Invalid recorded timing") } }
            .getOrDefault(BigInteger.ZERO)
    }

    /**
     * Once per owner and process, drops reservations left by another installation identity; they
     * can never be released by this one.
     */
    fun prepareReservations(db: TrackingDatabase, key: Credentials) {
        if (preparedOwners.add(key.toStorageKey())) {
            db.writableDatabase.delete("kf_tracking_request_reservations", "installation_id != ?", arrayOf(key.installationId))
        }
    }

    fun clearRetryState(key: Credentials) {
        preparedOwners.remove(key.toStorageKey())
    }

    /** Receipt age of a queued row: its stored age plus the time since its stamp in this boot. */
    fun pointAgeMillis(db: TrackingDatabase, table: String, id: Long): Long =
        db.readableDatabase.rawQuery(
            "SELECT receipt_boot, receipt_elapsed, receipt_age FROM $table WHERE id = ?", arrayOf(id.toString()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return 0L
            val age = if (cursor.isNull(2)) 0L else cursor.getLong(2)
            val boot = db.receipts.bootCount()
            val now = SystemClock.elapsedRealtime()
            age + when {
                cursor.isNull(0) || cursor.isNull(1) || boot.startsWith("unknown:") -> 0L
                cursor.getString(0) == boot -> (now - cursor.getLong(1)).coerceAtLeast(0L)
                else -> now
            }
        }
}
