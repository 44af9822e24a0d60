/*
 * Keeps the on-device SQLite store for tracking: location points, health events, quarantined
 * points, upload batches, markers, and the measurement, duty-day and disposition tables. An
 * instance built as standalone opens its own helper connection with write-ahead logging. Every
 * other instance sends reads and writes to NativeCredentials.getDatabase for the application
 * context, and only updates the shared open counter and connection-to-thread map. onCreate builds
 * every table with IF NOT EXISTS, so onUpgrade first adds columns to old tables and then replays
 * it. Pending rows are counted, marked uploaded, retried and aged here, and pruneStaleRows,
 * pruneExpired and deleteOrphanRows remove rows that are done or too old.
 */
package app.tracking

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import app.tracking.queue.PendingRows
import app.tracking.storage.TrackingStorageHelper
import java.io.File
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.withLock
import org.json.JSONObject

/**
 * Behaviour splits on standalone, as getReadableDatabase, getWritableDatabase and close show for
 * the two paths. receipts supplies the boot identifier that stamps and ages pending rows.
 */
internal class TrackingDatabase(
    val context: Context,
    internal val receipts: SecurePrefsProvider,
    private val standalone: Boolean,
) : SQLiteOpenHelper(context.applicationContext, DATABASE_NAME, null, VERSION), AutoCloseable {
    private val appContext = context.applicationContext
    /**
     * Only non-standalone instances start open, so only they are counted in openCount and later
     * uncounted by close.
     */
    private val open = AtomicBoolean(!standalone)
    /**
     * Standalone instances all share id 0 and never enter threadByConnection. Other instances take
     * the next value of the process-wide counter, starting at 1.
     */
    private val connectionId = if (standalone) 0L else connectionCounter.incrementAndGet()

    /**
     * Both secondary constructors build non-standalone instances, so neither opens a connection of
     * its own.
     */
    constructor(context: Context) : this(context, SecurePrefsProvider(context, 0), standalone = false)
    constructor(context: Context, preferences: SecurePrefsProvider) : this(
        context,
        preferences,
        standalone = false,
    )

    init {
        when {
            // Enabled here, before any getter has run, so the helper's own connection opens in
            // write-ahead-logging mode.
            standalone -> setWriteAheadLoggingEnabled(true)
            else -> {
                // Registers this instance as open and records the thread that created it, keyed by
                // connectionId; close undoes both.
                openCount.incrementAndGet()
                threadByConnection[connectionId] = Thread.currentThread().id
            }
        }
    }

    override fun close() {
        // compareAndSet makes close idempotent. A second call, or any call on a standalone
        // instance (which starts closed), leaves the counter and map untouched.
        if (open.compareAndSet(true, false)) {
            openCount.decrementAndGet()
            threadByConnection.remove(connectionId)
        }
        // Only the standalone helper owns a connection to close; a non-standalone close leaves the
        // database from NativeCredentials open.
        if (standalone) {
            super.close()
        }
    }

    override fun getReadableDatabase(): SQLiteDatabase {
        if (standalone) return super.getReadableDatabase()
        // The helper's own open path, which triggers onCreate, onUpgrade and onOpen, is taken only
        // when standalone.
        return NativeCredentials.getDatabase(appContext).readableDatabase
    }

    override fun getWritableDatabase(): SQLiteDatabase {
        if (standalone) return super.getWritableDatabase()
        return NativeCredentials.getDatabase(appContext).writableDatabase
    }

    /**
     * Every statement uses IF NOT EXISTS or an ignoring column add, so running this again on an
     * existing database, as onUpgrade does, only fills in what is missing.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // client_uuid is UNIQUE, so a second insert with the same uuid conflicts instead of
        // duplicating the point. receipt_age defaults to 0 for rows inserted without receipt
        // columns.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS kf_tracking_points (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                client_uuid TEXT NOT NULL UNIQUE,
                attendance_record_id TEXT,
                tenant_id TEXT,
                employee_id TEXT,
                installation_id TEXT,
                lat REAL NOT NULL,
                lng REAL NOT NULL,
                accuracy REAL,
                speed REAL,
                heading REAL,
                altitude REAL,
                is_moving INTEGER,
                battery_level REAL,
                battery_is_charging INTEGER,
                provider TEXT NOT NULL,
                recorded_at TEXT NOT NULL,
                created_locally_at TEXT NOT NULL,
                receipt_boot TEXT, receipt_elapsed INTEGER, receipt_age INTEGER NOT NULL DEFAULT 0,
                duty_day TEXT, duty_zone TEXT,
                uploaded_at TEXT,
                upload_attempt_count INTEGER NOT NULL DEFAULT 0,
                is_mock INTEGER NOT NULL DEFAULT 0,
                elapsed_realtime_nanos INTEGER,
                accuracy_flag TEXT,
                accuracy_bound_m REAL,
                capture_policy_version INTEGER,
                capture_session_id TEXT
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS kf_tracking_health_events (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                client_uuid TEXT NOT NULL UNIQUE,
                attendance_record_id TEXT,
                tenant_id TEXT,
                employee_id TEXT,
                installation_id TEXT,
                event_type TEXT NOT NULL,
                severity TEXT NOT NULL,
                recorded_at TEXT NOT NULL,
                payload TEXT,
                created_locally_at TEXT NOT NULL,
                receipt_boot TEXT, receipt_elapsed INTEGER, receipt_age INTEGER NOT NULL DEFAULT 0,
                duty_day TEXT, duty_zone TEXT,
                uploaded_at TEXT,
                upload_attempt_count INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        // Quarantine rows have their own unique client_uuid, which quarantinePoints relies on to
        // replace an earlier copy of the same point.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS kf_tracking_quarantine (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                client_uuid TEXT NOT NULL UNIQUE,
                attendance_record_id TEXT,
                tenant_id TEXT,
                employee_id TEXT,
                installation_id TEXT,
                lat REAL NOT NULL,
                lng REAL NOT NULL,
                recorded_at TEXT NOT NULL,
                reason TEXT NOT NULL,
                quarantined_at TEXT NOT NULL,
                expires_at TEXT,
                evidence TEXT
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS kf_upload_batches (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                client_batch_id TEXT NOT NULL UNIQUE,
                point_count INTEGER NOT NULL,
                first_recorded_at TEXT,
                last_recorded_at TEXT,
                created_locally_at TEXT NOT NULL,
                uploaded_at TEXT,
                response_code INTEGER
            )
            """.trimIndent(),
        )
        // Key-value integers; onUpgrade writes last_attributed_exit_at here.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS kf_tracking_markers (
                key TEXT PRIMARY KEY,
                value INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // These indexes lead with uploaded_at or employee_id, the columns filtered by the pending
        // counts and the pruning deletes.
        db.execSQL("CREATE INDEX IF NOT EXISTS ix_kf_points_uploaded ON kf_tracking_points(uploaded_at, recorded_at)")
        db.execSQL("CREATE INDEX IF NOT EXISTS ix_kf_points_employee_uploaded ON kf_tracking_points(employee_id, uploaded_at)")
        db.execSQL("CREATE INDEX IF NOT EXISTS ix_kf_health_uploaded ON kf_tracking_health_events(uploaded_at, recorded_at)")
        db.execSQL("CREATE INDEX IF NOT EXISTS ix_kf_health_employee_uploaded ON kf_tracking_health_events(employee_id, uploaded_at)")
        db.execSQL("CREATE INDEX IF NOT EXISTS ix_kf_quarantine_at ON kf_tracking_quarantine(quarantined_at)")
        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS kf_tracking_request_reservations (
                        id INTEGER PRIMARY KEY AUTOINCREMENT, installation_id TEXT NOT NULL, timing TEXT NOT NULL)
                """.trimIndent(),
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS ix_kf_request_installation ON kf_tracking_request_reservations(installation_id, id)",
        )
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS kf_tracking_request_state (installation_id TEXT PRIMARY KEY, legacy_imported INTEGER NOT NULL)",
        )
        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS kf_tracking_owner_state (
                        tenant_id TEXT NOT NULL, employee_id TEXT NOT NULL, installation_id TEXT NOT NULL,
                        state TEXT NOT NULL, PRIMARY KEY (tenant_id, employee_id, installation_id))
                """.trimIndent(),
        )
        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS kf_tracking_duty_days (
                        tenant_id TEXT NOT NULL, employee_id TEXT NOT NULL, installation_id TEXT NOT NULL,
                        attendance_key TEXT NOT NULL, duty_day TEXT NOT NULL, time_zone TEXT NOT NULL,
                        PRIMARY KEY (tenant_id, employee_id, installation_id, attendance_key))
                """.trimIndent(),
        )
        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS kf_tracking_measurements (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        tenant_id TEXT NOT NULL, employee_id TEXT NOT NULL, installation_id TEXT NOT NULL,
                        attendance_record_id TEXT, duty_day TEXT NOT NULL, time_zone TEXT NOT NULL,
                        event_type TEXT NOT NULL, recorded_at TEXT NOT NULL, elapsed_ms INTEGER,
                        process_id TEXT NOT NULL, data TEXT NOT NULL)
                """.trimIndent(),
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS ix_kf_measurements_owner_day ON kf_tracking_measurements(tenant_id, employee_id, installation_id, duty_day, id)",
        )
        // The columns are added before the indexes below reference source_key and expires_at_ms.
        // On a measurement table that predates them, creating those indexes first would fail.
        DbLocks.addColumnIfMissing(db, "kf_tracking_measurements", "expires_at_ms INTEGER")
        DbLocks.addColumnIfMissing(db, "kf_tracking_measurements", "source_key TEXT")
        DbLocks.addColumnIfMissing(db, "kf_tracking_measurements", "corrupt_at_ms INTEGER")
        DbLocks.addColumnIfMissing(db, "kf_tracking_duty_days", "expires_at_ms INTEGER")
        // Being UNIQUE, the index lets at most one measurement row hold a given non-null
        // source_key, while SQLite lets several rows hold NULL.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS ix_kf_measurement_source ON kf_tracking_measurements(source_key)",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS ix_kf_measurement_expiry ON kf_tracking_measurements(expires_at_ms)",
        )
        // Day rows are keyed by owner and duty day. pruneExpired deletes the detail tables' rows
        // once their day row is gone.
        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS kf_tracking_day_aggregates (tenant_id TEXT NOT NULL, employee_id TEXT NOT NULL, installation_id TEXT NOT NULL, duty_day TEXT NOT NULL, expires_at_ms INTEGER NOT NULL, last_id INTEGER NOT NULL, state TEXT NOT NULL, PRIMARY KEY (tenant_id, employee_id, installation_id, duty_day))
                """.trimIndent(),
        )
        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS kf_tracking_measurement_ages (id INTEGER PRIMARY KEY AUTOINCREMENT, tenant_id TEXT NOT NULL, employee_id TEXT NOT NULL, installation_id TEXT NOT NULL, duty_day TEXT NOT NULL, source_id INTEGER NOT NULL, kind TEXT NOT NULL, client_uuid TEXT, age_ms INTEGER, stored INTEGER NOT NULL DEFAULT 0)
                """.trimIndent(),
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS ix_kf_age_order ON kf_tracking_measurement_ages(tenant_id, employee_id, installation_id, duty_day, kind, age_ms, source_id)",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS ix_kf_age_uuid ON kf_tracking_measurement_ages(tenant_id, employee_id, installation_id, duty_day, kind, client_uuid, id, source_id)",
        )
        // Builds three detail tables with the same layout, kf_tracking_measurement_arrays, _starts
        // and _metadata, each indexed by source id and by value.
        listOf("arrays", "starts", "metadata").forEach { suffix ->
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS kf_tracking_measurement_$suffix (id INTEGER PRIMARY KEY AUTOINCREMENT, tenant_id TEXT NOT NULL, employee_id TEXT NOT NULL, installation_id TEXT NOT NULL, duty_day TEXT NOT NULL, source_id INTEGER NOT NULL, kind TEXT NOT NULL, value TEXT NOT NULL, data TEXT NOT NULL)",
            )
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_kf_${suffix}_source ON kf_tracking_measurement_$suffix(tenant_id, employee_id, installation_id, duty_day, kind, source_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS ix_kf_${suffix}_value ON kf_tracking_measurement_$suffix(tenant_id, employee_id, installation_id, duty_day, kind, value, source_id)")
        }
        // source_key is the primary key, so a disposition is stored at most once per source.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS kf_tracking_dispositions (
                        source_key TEXT PRIMARY KEY, tenant_id TEXT NOT NULL, employee_id TEXT NOT NULL, installation_id TEXT NOT NULL, duty_day TEXT NOT NULL, attendance_record_id TEXT, time_zone TEXT NOT NULL,
                        acknowledged_at TEXT NOT NULL, expires_at_ms INTEGER NOT NULL, projected INTEGER NOT NULL DEFAULT 0, data TEXT NOT NULL)
            """.trimIndent(),
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS ix_kf_disposition_expiry ON kf_tracking_dispositions(expires_at_ms, projected)",
        )
    }

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Best-effort cleanup on every open; failures are ignored.
        try {
            // All three steps share one try, so an exception in an earlier step skips the later
            // ones for this open, and the open itself still succeeds.
            deleteExpiredQuarantine(db)
            deleteOrphanRows(db)
            ageReceipts(db)
        } catch (_: Exception) {}
    }

    /**
     * Steps are cumulative: a version-1 database runs every block in order, while a version-9
     * database only replays onCreate, so any version-10 change takes effect only through that
     * replay.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // addColumn ignores failures, so a column that already exists does not abort the
            // upgrade.
            addColumn(db, "kf_tracking_points", "attendance_record_id TEXT")
            addColumn(db, "kf_tracking_points", "employee_id TEXT")
            addColumn(db, "kf_tracking_health_events", "attendance_record_id TEXT")
            addColumn(db, "kf_tracking_health_events", "employee_id TEXT")
        }
        if (oldVersion < 4) {
            listOf(
                "kf_tracking_points",
                "kf_tracking_health_events",
                "kf_tracking_quarantine",
            ).forEach { table ->
                addColumn(db, table, "tenant_id TEXT")
                addColumn(db, table, "installation_id TEXT")
            }
        }
        if (oldVersion < 5) {
            addColumn(db, "kf_tracking_quarantine", "expires_at TEXT")
        }
        if (oldVersion < 6) {
            addColumn(db, "kf_tracking_points", "is_mock INTEGER NOT NULL DEFAULT 0")
        }
        if (oldVersion < 8) {
            listOf(
                "elapsed_realtime_nanos INTEGER",
                "accuracy_flag TEXT",
                "accuracy_bound_m REAL",
                "capture_policy_version INTEGER",
                "capture_session_id TEXT",
            ).forEach { addColumn(db, "kf_tracking_points", it) }
            addColumn(db, "kf_tracking_quarantine", "evidence TEXT")
        }
        // A missing table is left alone here because onCreate below creates it with these columns
        // already in place.
        if (oldVersion < 9) {
            // Receipt columns, added only to tables that already exist.
            listOf("kf_tracking_points", "kf_tracking_health_events").forEach { table ->
                val exists = db.rawQuery(
                    "SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
                    arrayOf(table),
                ).use { it.moveToFirst() }
                if (exists) {
                    listOf(
                        "receipt_boot TEXT",
                        "receipt_elapsed INTEGER",
                        "receipt_age INTEGER NOT NULL DEFAULT 0",
                        "duty_day TEXT",
                        "duty_zone TEXT",
                    ).forEach { addColumn(db, table, it) }
                }
            }
        }
        // Replays onCreate after the column adds, so tables and indexes from later versions exist,
        // and indexes on added columns find those columns.
        onCreate(db)
        // Runs after onCreate, which guarantees kf_tracking_duty_days exists for the backfill.
        if (oldVersion < 9) {
            // Rows stored before v9 take their duty day from the duty-day row of their record.
            listOf("kf_tracking_points", "kf_tracking_health_events").forEach { db.execSQL(DbLocks.dutyDayBackfillSql(it)) }
        }
        // Placed after onCreate so kf_tracking_markers exists even when upgrading from a version
        // that lacked it.
        if (oldVersion < 7) {
            try {
                // Reads from the app's private shared preferences; any exception abandons only
                // this marker copy, not the upgrade.
                val prefs = appContext.getSharedPreferences("pelnetec_tracking_survival", Context.MODE_PRIVATE)
                // 0 stands for an absent preference, so only a positive timestamp is copied.
                // INSERT OR REPLACE overwrites any earlier marker with the same key.
                val migratedExit = prefs.getLong("last_attributed_exit_at", 0)
                if (migratedExit > 0) {
                    db.execSQL(
                        "INSERT OR REPLACE INTO kf_tracking_markers (key, value) VALUES (?, ?)",
                        arrayOf<Any>("last_attributed_exit_at", migratedExit),
                    )
                }
            } catch (_: Exception) {
                // Marker migration is best effort.
            }
        }
    }

    /**
     * Sums pending points and pending health events for each owner in turn. An owner listed twice
     * is counted twice, and an empty list gives 0.
     */
    fun countUnuploaded(owners: List<Credentials>): Int {
        var total = 0
        for (owner in owners) {
            total += countUnuploadedPoints(owner) + countRows(
                "kf_tracking_health_events",
                "uploaded_at IS NULL",
                owner,
            )
        }
        return total
    }

    /**
     * Pending means uploaded_at is still null, and the owner must match on all three id columns.
     */
    fun countUnuploadedPoints(owner: Credentials): Int =
        countRows("kf_tracking_points", "uploaded_at IS NULL", owner)

    /**
     * Advances the receipt age of pending rows. Rows from the current boot age
     * by the elapsed delta, rows from an earlier boot by the time since the
     * current boot, rows with an unknown boot not at all. Rows whose age
     * reaches seven days are deleted. Nothing is changed while the current
     * boot is unknown.
     */
    fun ageReceipts(database: SQLiteDatabase) {
        // A boot id beginning with unknown: means the current boot cannot be identified. Then
        // every table is skipped, but the empty transaction still commits.
        val boot = receipts.bootCount()
        val unknownBoot = boot.startsWith("unknown:")
        // elapsedRealtime counts milliseconds since the current boot, which is why a row from an
        // earlier boot ages by exactly now.
        val now = SystemClock.elapsedRealtime()
        // One transaction covers both tables, so stamping, aging and deleting are applied together
        // or not at all.
        database.beginTransaction()
        try {
            listOf("kf_tracking_points", "kf_tracking_health_events").forEach { table ->
                if (unknownBoot) return@forEach
                // Stamps pending rows that have no receipt yet with the current boot and time and
                // age 0. The next statement then adds MAX(now - now, 0) = 0 to them.
                database.execSQL(
                    "UPDATE $table SET receipt_boot = ?, receipt_elapsed = ?, receipt_age = 0 " +
                        "WHERE uploaded_at IS NULL AND receipt_boot IS NULL",
                    arrayOf<Any>(boot, now),
                )
                // Example with current boot B and now 9,000: a row stamped B at 4,000 with age
                // 1,000 becomes 6,000; a row stamped A gets +9,000; a row stamped unknown:x gets
                // +0. All are restamped B at 9,000, so the next call ages each only by the time
                // since this one. MAX clamps a negative delta to 0.
                database.execSQL(
                    "UPDATE $table " +
                        "SET receipt_age = receipt_age + CASE " +
                        "WHEN receipt_boot = ? THEN MAX(? - receipt_elapsed, 0) " +
                        "WHEN receipt_boot LIKE 'unknown:%' THEN 0 ELSE ? END, " +
                        "receipt_boot = ?, receipt_elapsed = ? " +
                        "WHERE uploaded_at IS NULL AND receipt_boot IS NOT NULL",
                    arrayOf<Any>(boot, now, now, boot, now),
                )
                // 604,800,000 ms is seven days. Uploaded rows and unstamped rows are never deleted
                // here.
                database.delete(
                    table,
                    "uploaded_at IS NULL AND receipt_boot IS NOT NULL AND receipt_age >= ?",
                    arrayOf<String>(604_800_000L.toString()),
                )
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Moves the given points into quarantine and deletes them from
     * kf_tracking_points in one transaction, under the shared read lock and
     * only while the owner stamp is still current.
     */
    fun quarantinePoints(
        owner: Credentials,
        points: List<LocationPoint>,
        reasons: Map<String, String>,
        retentionDays: Int,
        stamp: OwnerStamp?,
    ) {
        // The read lock lets several quarantine calls run together while excluding any holder of
        // the write lock.
        DbLocks.rwLock.readLock().withLock {
            // Checked inside the lock and before any write, so a stale stamp leaves both tables
            // untouched.
            if (!TrackingStorageHelper.isStampCurrent(this, stamp)) return
            if (points.isEmpty()) return
            val database = writableDatabase
            database.beginTransaction()
            try {
                // One timestamp is shared by every row quarantined in this batch.
                val now = Instant.now().toString()
                points.forEach { point ->
                    val values = ContentValues().apply {
                        put("client_uuid", point.clientUuid)
                        put("attendance_record_id", point.attendanceRecordId)
                        put("tenant_id", owner.tenantId)
                        put("employee_id", owner.employeeId)
                        put("installation_id", owner.installationId)
                        put("lat", point.latitude)
                        put("lng", point.longitude)
                        put("recorded_at", point.recordedAt)
                        // A point with no entry in reasons is recorded as unspecified.
                        put("reason", reasons[point.clientUuid] ?: "unspecified")
                        put("quarantined_at", now)
                        put(
                            "expires_at",
                            try {
                                // Retention is capped at seven days. For retentionDays 30 the
                                // expiry is recordedAt plus 7 × 86,400 = 604,800 seconds; for
                                // retentionDays 2 it is plus 172,800 seconds.
                                Instant.parse(point.recordedAt).plusSeconds(
                                    minOf(retentionDays, 7).toLong() * 86_400,
                                ).toString()
                            } catch (_: Exception) {
                                // Unparseable timestamp: count from now.
                                Instant.now().plusSeconds(
                                    minOf(retentionDays, 7).toLong() * 86_400,
                                ).toString()
                            },
                        )
                        put("evidence", TrackingStorageHelper.pointMetadataJson(point).toString())
                    }
                    // A failed insert throws here and skips setTransactionSuccessful, so no point
                    // in the batch is quarantined or deleted. CONFLICT_REPLACE turns an existing
                    // quarantine row with the same client_uuid into a replacement, not a failure.
                    check(
                        database.insertWithOnConflict(
                            "kf_tracking_quarantine",
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE,
                        ) != -1L
                    )
                    // The source row is removed by its local id, not its uuid, in the same
                    // transaction as the insert.
                    database.delete("kf_tracking_points", "id = ?", arrayOf(point.id.toString()))
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

    /**
     * table goes into the SQL unchanged, so it must be one of this database's table names. Ids
     * that match no row are ignored.
     */
    fun markUploaded(table: String, ids: List<Long>) {
        if (ids.isEmpty()) return
        // One bound placeholder per id; for example, three ids give id IN (?,?,?).
        val clause = ids.joinToString(",") { "?" }
        // Every row in the call gets the same upload time, which pruneStaleRows later compares
        // against its cutoff.
        val values = ContentValues().apply { put("uploaded_at", Instant.now().toString()) }
        writableDatabase.update(
            table,
            values,
            "id IN ($clause)",
            ids.map { it.toString() }.toTypedArray(),
        )
    }

    /** Age of the owner's oldest pending row in [table], or null when none is pending. */
    fun oldestPendingAgeMs(owner: Credentials, table: String): Long? {
        val (selection, args) = ownerSelection(owner)
        // Oldest means lowest insertion id, not earliest recorded_at. Its age comes from
        // PendingRows.pendingAgeMs.
        return readableDatabase.rawQuery(
            "SELECT id FROM $table WHERE uploaded_at IS NULL AND $selection ORDER BY id LIMIT 1",
            args,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else null }
            ?.let { PendingRows.pendingAgeMs(this, table, it) }
    }

    /**
     * Increments every listed row, pending or not. An id listed twice is still incremented once,
     * since IN matches each row once.
     */
    fun incrementUploadAttempts(table: String, ids: List<Long>) {
        if (ids.isEmpty()) return
        val clause = ids.joinToString(",") { "?" }
        writableDatabase.execSQL(
            "UPDATE $table SET upload_attempt_count = upload_attempt_count + 1 WHERE id IN ($clause)",
            ids.map { it as Any }.toTypedArray(),
        )
    }

    fun pruneStaleRows() {
        val database = writableDatabase
        // The cutoff is one day before now, in the same ISO-8601 form as the stored uploaded_at
        // values. The delete below removes an uploaded point if it was uploaded before the cutoff,
        // or if it is not the newest uploaded row of its group by recorded_at then id. IS makes
        // null ids group together. So the newest row survives only while its upload is under a day
        // old.
        val cutoff = Instant.now().minusSeconds(86_400L).toString()
        // Uploaded points are dropped after a day, except the newest row of
        // each owner and attendance record.
        database.delete(
            "kf_tracking_points",
            "uploaded_at IS NOT NULL AND (uploaded_at < ? OR id NOT IN (" +
                "SELECT (SELECT n.id FROM kf_tracking_points n " +
                "WHERE n.uploaded_at IS NOT NULL AND n.tenant_id IS g.tenant_id " +
                "AND n.employee_id IS g.employee_id AND n.installation_id IS g.installation_id " +
                "AND n.attendance_record_id IS g.attendance_record_id " +
                "ORDER BY n.recorded_at DESC, n.id DESC LIMIT 1) " +
                "FROM kf_tracking_points g " +
                "WHERE g.uploaded_at IS NOT NULL " +
                "GROUP BY g.tenant_id, g.employee_id, g.installation_id, g.attendance_record_id))",
            arrayOf(cutoff),
        )
        // Uploaded health events are removed at once, with no one-day grace period.
        database.delete("kf_tracking_health_events", "uploaded_at IS NOT NULL", null)
        // Batches are kept for a day after upload; batches never uploaded stay.
        database.delete(
            "kf_upload_batches",
            "uploaded_at IS NOT NULL AND uploaded_at < ?",
            arrayOf(cutoff),
        )
        // Ends with the same quarantine expiry and receipt aging that onOpen performs.
        deleteExpiredQuarantine(database)
        ageReceipts(database)
    }

    /**
     * clause is joined as raw SQL, and bound args come only from the owner, so clause must not
     * contain placeholders. With neither clause nor owner, every row is counted.
     */
    fun countRows(table: String, clause: String?, owner: Credentials?): Int {
        val clauses = ArrayList<String>()
        var args: Array<String?> = emptyArray()
        if (clause != null) clauses.add(clause)
        if (owner != null) {
            val (selection, ownerArgs) = ownerSelection(owner)
            clauses.add(selection)
            args = ownerArgs
        }
        val where = if (clauses.isEmpty()) "1 = 1" else clauses.joinToString(" AND ")
        // COUNT(*) always yields one row; the 0 fallback covers only an empty cursor.
        return readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $table WHERE $where",
            args,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
    }

    /**
     * Counts rows with any of the three owner ids null. In the points and health tables,
     * deleteOrphanRows removes these rows once they were created more than seven days ago.
     */
    fun countIncompleteOwners(table: String): Int =
        readableDatabase.rawQuery(
            "SELECT COUNT(*) FROM $table WHERE " +
                "(employee_id IS NULL OR tenant_id IS NULL OR installation_id IS NULL)",
            null,
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /**
     * Reports the usable bytes on the volume holding the database file. A missing path or parent,
     * a reading of 0, or any exception yields Long.MAX_VALUE, so an unknown amount never reads as
     * a full disk.
     */
    internal fun availableBytes(): Long = try {
        val path = readableDatabase.path
        val available = path?.let(::File)?.parentFile?.usableSpace ?: 0L
        if (available > 0) available else Long.MAX_VALUE
    } catch (_: Exception) {
        Long.MAX_VALUE
    }

    /** Member form of the companion insertHealthEvent, on this database. */
    fun insertHealthEvent(
        owner: Credentials?,
        eventType: String,
        severity: String,
        payload: JSONObject?,
        attendanceRecordId: String? = null,
    ): Long = Companion.insertHealthEvent(this, owner, eventType, severity, payload, attendanceRecordId)

    /** Deletes the rows of [table] with the given ids; an empty list touches nothing. */
    fun deleteByIds(table: String, ids: List<Long>) {
        if (ids.isEmpty()) return
        writableDatabase.delete(table, "id IN (${ids.joinToString(",") { "?" }})", ids.map { it.toString() }.toTypedArray())
    }

    companion object {
        const val DATABASE_NAME = "kf_native_tracking.db"
        /**
         * Raising this makes a standalone open call onUpgrade with the stored version as
         * oldVersion.
         */
        const val VERSION = 10

        @Volatile
        var instance: TrackingDatabase? = null
        /** The backend origin and tenant Dart last asked the policy for; null before any ask. */
        @Volatile
        var lastSession: Pair<String, String>? = null
        val instanceLock = Any()
        /**
         * Number of non-standalone instances created and not yet closed.
         */
        val openCount = AtomicInteger(0)
        val connectionCounter = AtomicLong(0L)
        /**
         * Maps each non-standalone connectionId to the id of the thread that constructed it;
         * entries are removed on close.
         */
        val threadByConnection = ConcurrentHashMap<Long, Long>()
        val exportScheduled = AtomicBoolean(false)
        val instances = ContextSessionCache()

        /**
         * Each insert uses a fresh random uuid, so CONFLICT_IGNORE matters only on a uuid
         * collision. insertWithOnConflict returns the new row id, or -1 when nothing is inserted.
         */
        fun insertHealthEvent(
            trackingDb: TrackingDatabase,
            owner: Credentials?,
            eventType: String,
            severity: String,
            payload: JSONObject?,
            attendanceRecordId: String? = null,
        ): Long = trackingDb.writableDatabase.insertWithOnConflict(
            "kf_tracking_health_events",
            null,
            ContentValues().apply {
                put("client_uuid", UUID.randomUUID().toString())
                put("attendance_record_id", attendanceRecordId)
                // A null owner leaves all three owner columns null, so countIncompleteOwners
                // counts the row and deleteOrphanRows can remove it.
                put("tenant_id", owner?.tenantId)
                put("employee_id", owner?.employeeId)
                put("installation_id", owner?.installationId)
                put("event_type", eventType)
                put("severity", severity)
                put("recorded_at", Instant.now().toString())
                put("payload", payload?.toString())
                put("created_locally_at", Instant.now().toString())
                val receipts = trackingDb.receipts
                // Stamped with the current boot and elapsed time at age 0, so ageReceipts ages the
                // event from this moment instead of stamping it later.
                put("receipt_boot", receipts.bootCount())
                put("receipt_elapsed", SystemClock.elapsedRealtime())
                put("receipt_age", 0L)
            },
            SQLiteDatabase.CONFLICT_IGNORE,
        )

        /**
         * The argument order matches the placeholders: employee, tenant, installation.
         */
        fun ownerSelection(owner: Credentials): Pair<String, Array<String?>> =
            "employee_id = ? AND tenant_id = ? AND installation_id = ?" to
                arrayOf(owner.employeeId, owner.tenantId, owner.installationId)

        fun deleteExpiredQuarantine(database: SQLiteDatabase) {
            // Both bounds are ISO-8601 strings from Instant and are compared as text against the
            // stored columns.
            val now = Instant.now().toString()
            val cutoff = Instant.now().minusSeconds(604_800L).toString()
            // Removes expired rows, rows without an expiry quarantined more than
            // 90 days ago, and rows recorded or quarantined over seven days ago.
            database.delete(
                "kf_tracking_quarantine",
                "(expires_at IS NOT NULL AND expires_at < ?) " +
                    "OR (expires_at IS NULL AND datetime(quarantined_at, '+90 days') < ?) " +
                    "OR recorded_at < ? OR quarantined_at < ?",
                arrayOf(now, now, cutoff, cutoff),
            )
        }

        /**
         * Removes measurements, day rows, duty days and dispositions whose expires_at_ms has
         * passed, the detail rows of days that no longer have a day row, and expired quarantine.
         */
        fun pruneExpired(database: SQLiteDatabase) {
            // Current wall-clock milliseconds, bound as a string. <= means a row whose expiry
            // equals now is removed.
            val now = System.currentTimeMillis().toString()
            // Day rows are deleted before the detail sweep below, so the details of a day that
            // expires in this call go in the same call.
            listOf("kf_tracking_measurements", "kf_tracking_day_aggregates", "kf_tracking_duty_days", "kf_tracking_dispositions")
                .forEach { database.delete(it, "expires_at_ms <= ?", arrayOf(now)) }
            // ages maps to kf_tracking_measurement_ages; the others map to the three tables built
            // in onCreate's loop.
            listOf("ages", "arrays", "starts", "metadata").forEach {
                val table = "kf_tracking_measurement_$it"
                // Deletes any detail row whose owner and duty day have no day row, including rows
                // whose day row was never written.
                database.delete(
                    table,
                    "NOT EXISTS (SELECT 1 FROM kf_tracking_day_aggregates a WHERE a.tenant_id = $table.tenant_id " +
                        "AND a.employee_id = $table.employee_id AND a.installation_id = $table.installation_id " +
                        "AND a.duty_day = $table.duty_day)",
                    null,
                )
            }
            deleteExpiredQuarantine(database)
        }

        /**
         * Removes points and health events that lack any part of the owner key
         * once they were created locally more than seven days ago.
         */
        fun deleteOrphanRows(database: SQLiteDatabase) {
            // Seven days before now; rows with a complete owner key are never touched here.
            val cutoff = Instant.now().minusSeconds(604_800L).toString()
            for (table in listOf("kf_tracking_points", "kf_tracking_health_events")) {
                // Each table has its own try, so a failure on points still lets health events be
                // cleaned.
                try {
                    database.delete(
                        table,
                        "(employee_id IS NULL OR tenant_id IS NULL OR installation_id IS NULL) " +
                            "AND created_locally_at < ?",
                        arrayOf(cutoff),
                    )
                } catch (_: Exception) {
                    // Best-effort cleanup.
                }
            }
        }

        /**
         * NaN and both infinities are stored as NULL; for example, a speed of Double.NaN becomes a
         * null column, never a non-finite REAL.
         */
        fun putFiniteDouble(values: ContentValues, column: String, value: Double?) {
            if (value == null || !value.isFinite()) {
                values.putNull(column)
            } else {
                values.put(column, value)
            }
        }

        /**
         * Any error is swallowed, so callers can run this again and again. A definition with NOT
         * NULL and a DEFAULT fills existing rows with that default.
         */
        fun addColumn(database: SQLiteDatabase, table: String, columnDefinition: String) {
            try {
                database.execSQL("ALTER TABLE $table ADD COLUMN $columnDefinition")
            } catch (_: Exception) {
                // Failures, such as an existing column, are ignored.
            }
        }
    }
}
