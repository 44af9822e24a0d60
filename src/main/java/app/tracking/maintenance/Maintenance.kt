package app.tracking.maintenance

import app.tracking.Credentials
import app.tracking.DbLocks
import app.tracking.TrackingDatabase
import kotlin.concurrent.write

/**
 * Drops expired day aggregates and measurements, then the reduced rows left without a live day,
 * so only days still within retention are listed or exported.
 */
internal fun TrackingDatabase.pruneExpired() {
    DbLocks.rwLock.write {
        synchronized(DbLocks.lock) {
            val db = writableDatabase
            val now = arrayOf(System.currentTimeMillis().toString())
            db.delete("kf_tracking_measurements", "expires_at_ms <= ?", now)
            db.delete("kf_tracking_day_aggregates", "expires_at_ms <= ?", now)
            for (table in DbLocks.tables - listOf("kf_tracking_day_aggregates", "kf_tracking_dispositions")) {
                db.delete(
                    table,
                    "NOT EXISTS (SELECT 1 FROM kf_tracking_day_aggregates a WHERE a.tenant_id = $table.tenant_id " +
                        "AND a.employee_id = $table.employee_id AND a.installation_id = $table.installation_id " +
                        "AND a.duty_day = $table.duty_day)",
                    null,
                )
            }
        }
    }
}

/** Marks one stored measurement as unreadable; exports then show it as a placeholder. */
internal fun TrackingDatabase.markCorrupt(id: Long) {
    writableDatabase.execSQL(
        "UPDATE kf_tracking_measurements SET corrupt_at_ms = ? WHERE id = ? AND corrupt_at_ms IS NULL",
        arrayOf<Any?>(System.currentTimeMillis(), id),
    )
}

/**
 * Rebuilds a purged duty day from its readable measurements, oldest first, so the day aggregate
 * and its reduced rows again cover everything but the corrupt rows.
 */
internal fun TrackingDatabase.rebuildDutyDay(owner: Credentials, dutyDay: String) {
    val (clause, args) = TrackingDatabase.ownerSelection(owner)
    writableDatabase.rawQuery(
        "SELECT * FROM kf_tracking_measurements WHERE $clause AND duty_day = ? AND corrupt_at_ms IS NULL ORDER BY id",
        args + dutyDay,
    ).use { rows ->
        while (rows.moveToNext()) {
            DbLocks.applyEvent(
                this,
                owner,
                dutyDay,
                rows.getLong(rows.getColumnIndexOrThrow("expires_at_ms")),
                rows.getLong(rows.getColumnIndexOrThrow("id")),
                DbLocks.rowToJson(rows),
            )
        }
    }
}

/** Remembers when the last battery checkpoint was stored. */
internal fun TrackingDatabase.recordCheckpoint() {
    writableDatabase.execSQL(
        "INSERT OR REPLACE INTO kf_tracking_markers (key, value) VALUES (?, ?)",
        arrayOf<Any?>("last_battery_checkpoint_at_ms", System.currentTimeMillis()),
    )
}
