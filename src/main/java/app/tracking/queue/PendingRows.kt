package app.tracking.queue

import android.os.SystemClock
import app.tracking.TrackingDatabase

internal object PendingRows {
    /**
     * Age in ms of the pending row [id] of [table], counted from its receipt columns the way
     * TrackingDatabase.ageReceipts advances them, without writing; null once the row is uploaded
     * or gone. An unstamped row, or any row while the boot is unknown, has its stored age.
     */
    fun pendingAgeMs(db: TrackingDatabase, table: String, id: Long): Long? {
        val boot = db.receipts.bootCount()
        val now = SystemClock.elapsedRealtime()
        return db.readableDatabase.rawQuery(
            "SELECT receipt_boot, receipt_elapsed, receipt_age FROM $table WHERE id = ? AND uploaded_at IS NULL",
            arrayOf(id.toString()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val rowBoot = if (cursor.isNull(0)) null else cursor.getString(0)
            val age = cursor.getLong(2)
            when {
                rowBoot == null || boot.startsWith("unknown:") || rowBoot.startsWith("unknown:") -> age
                rowBoot == boot -> age + maxOf(now - cursor.getLong(1), 0L)
                else -> age + now
            }
        }
    }
}
