/*
 * Tests the secure key/value store, the stored session reply and the tracking database schema,
 * through the channel and the storage helpers. The companion call is shared with
 * TrackingPolicyTest. It completes a future from whichever result callback runs and returns ["ok",
 * value], ["error", code, details] or ["notImplemented"], failing after 20 seconds. The database
 * tests check the schema version and object counts, an owner state round trip, and an upgrade from
 * a version 8 file whose points must gain duty day columns filled from the duty day table.
 */
package app.tracking

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.tracking.storage.TrackingStorageHelper
import com.pelnetec.pelnetec_mobile.HostSupport
import com.pelnetec.pelnetec_mobile.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.Security
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 5: the secure key/value store, the stored session and the tracking database. */
@RunWith(RobolectricTestRunner::class)
class TrackingStorageTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun boot() = HostSupport.boot(app)

    @Test
    fun secureStoreWritesReadsAndRemovesAKey() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Write and remove both report durable true. After removal, a read returns a null value
        // rather than an error.
        assertEquals(listOf("ok", mapOf("durable" to true)), call(activity, "secureStoreWrite", mapOf("key" to "pin", "value" to "4711")))
        assertEquals(listOf("ok", mapOf("value" to "4711")), call(activity, "secureStoreRead", mapOf("key" to "pin")))
        assertEquals(listOf("ok", mapOf("durable" to true)), call(activity, "secureStoreRemove", mapOf("key" to "pin")))
        assertEquals(listOf("ok", mapOf("value" to null)), call(activity, "secureStoreRead", mapOf("key" to "pin")))
        // An empty key is rejected, and index 1 of the error reply holds invalid_args.
        assertEquals("invalid_args", call(activity, "secureStoreWrite", mapOf("key" to "", "value" to "x"))[1])
    }

    @Test
    fun storedSessionAnswersFromTheStoredRecordOfItsOwner() {
        val session = HostSupport.backend().issueSession("t-1", "e-1")
        val store = TrackingCoordinator.getInstance(app).credentialStore
        // The profile is saved through the coordinator's store before the activity exists, so the
        // channel answers from what is stored.
        val saved = store.saveProfile(mapOf("tenantId" to "t-1", "employeeId" to "e-1", "accessToken" to session.accessToken,
            "refreshToken" to session.refreshToken, "apiBaseUrl" to "https://api.service.example"), 0L)
        assertEquals(SaveOutcome.SAVED, saved)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reply = call(activity, "storedSession", mapOf("tenantId" to "t-1", "employeeId" to "e-1"))
        val snapshot = reply[1] as Map<*, *>
        assertEquals(session.accessToken, snapshot["accessToken"])
        // The stored record counts as running.
        assertEquals(true, snapshot["isRunning"])
        // For another employee, the reply is ok with a null value, not an error.
        assertEquals(listOf("ok", null), call(activity, "storedSession", mapOf("tenantId" to "t-1", "employeeId" to "e-2")))
    }

    @Test
    fun anUnusableKeyStoreAnswersStoreUnavailable() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Removing the AndroidKeyStore provider makes the store unusable. The finally block
        // reinstalls it so later tests are unaffected.
        Security.removeProvider("AndroidKeyStore")
        try {
            val reply = call(activity, "storedSession", mapOf("tenantId" to "t-1", "employeeId" to "e-1"))
            assertEquals("store_unavailable", reply[1])
            val details = reply[2] as Map<*, *>
            // Details carry a fault entry and a non-empty cause string.
            assertTrue(details.containsKey("fault") && (details["cause"] as String).isNotEmpty())
        } finally {
            AndroidKeyStoreProvider.install()
        }
    }

    @Test
    fun databaseOpensWithItsFullSchemaAndKeepsOwnerState() {
        val db = NativeCredentials.getDatabase(app)
        val sql = db.readableDatabase
        // Version 10 with 16 kf_ tables and 18 ix_kf_ indexes. Adding a table or index changes
        // these counts.
        assertEquals(10, sql.version)
        assertEquals(16, count(sql, "table", "kf_%"))
        assertEquals(18, count(sql, "index", "ix_kf_%"))
        val owner = Credentials("t-1", "e-1", "i-1")
        // Owner state written through the update block is read back by queueSnapshot.
        TrackingStorageHelper.updateOwnerState(db, owner) { put("lastSuccessfulUploadAt", "2024-05-01T08:00:00Z") }
        assertEquals("2024-05-01T08:00:00Z", TrackingStorageHelper.queueSnapshot(db, owner).lastSuccessfulUploadAt)
        // A stamp taken now is current.
        assertTrue(TrackingStorageHelper.isStampCurrent(db, TrackingStorageHelper.ownerStamp(db, owner)))
    }

    @Test
    fun databaseUpgradesFromVersion8AndBackfillsTheDutyDay() {
        // Deletes any existing database so the version 8 file built below is the one opened.
        app.deleteDatabase(TrackingDatabase.DATABASE_NAME)
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(TrackingDatabase.DATABASE_NAME), null).use { old ->
            old.execSQL("CREATE TABLE kf_tracking_points (id INTEGER PRIMARY KEY AUTOINCREMENT, client_uuid TEXT NOT NULL UNIQUE, " +
                "attendance_record_id TEXT, tenant_id TEXT, employee_id TEXT, installation_id TEXT, lat REAL NOT NULL, lng REAL NOT NULL, " +
                "provider TEXT NOT NULL, recorded_at TEXT NOT NULL, created_locally_at TEXT NOT NULL, uploaded_at TEXT, " +
                "upload_attempt_count INTEGER NOT NULL DEFAULT 0, is_mock INTEGER NOT NULL DEFAULT 0)")
            old.execSQL("CREATE TABLE kf_tracking_duty_days (tenant_id TEXT NOT NULL, employee_id TEXT NOT NULL, installation_id TEXT NOT NULL, " +
                "attendance_key TEXT NOT NULL, duty_day TEXT NOT NULL, time_zone TEXT NOT NULL, PRIMARY KEY (tenant_id, employee_id, installation_id, attendance_key))")
            old.execSQL("INSERT INTO kf_tracking_duty_days VALUES ('t-1', 'e-1', 'i-1', 'att-1', '2024-05-01', 'Europe/Berlin')")
            old.execSQL("INSERT INTO kf_tracking_points (client_uuid, attendance_record_id, tenant_id, employee_id, installation_id, lat, lng, " +
                "provider, recorded_at, created_locally_at) VALUES ('p-1', 'att-1', 't-1', 'e-1', 'i-1', 52.5, 13.4, 'gps', " +
                "'2024-05-01T08:00:00Z', '2024-05-01T08:00:01Z')")
            // Marking the file as version 8 makes the next open run the upgrade to 10.
            old.version = 8
        }
        // Opening for write runs the upgrade.
        val sql = NativeCredentials.getDatabase(app).writableDatabase
        assertEquals(10, sql.version)
        assertEquals(16, count(sql, "table", "kf_%"))
        sql.rawQuery("SELECT duty_day, duty_zone, receipt_age FROM kf_tracking_points WHERE client_uuid = 'p-1'", null).use {
            assertTrue(it.moveToFirst())
            // The old point gets its duty day and zone from the att-1 duty day row, and a
            // receipt_age of 0.
            assertEquals(listOf("2024-05-01", "Europe/Berlin", 0L), listOf(it.getString(0), it.getString(1), it.getLong(2)))
        }
    }

    /**
     * Counts sqlite_master entries of one type whose name matches a LIKE pattern.
     */
    private fun count(db: SQLiteDatabase, type: String, pattern: String): Int =
        db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name LIKE ?", arrayOf(type, pattern)).use { it.moveToFirst(); it.getInt(0) }

    companion object {
        /** A Dart call on the tracking channel; the reply as ["ok", value] or ["error", code, details]. */
        fun call(activity: MainActivity, method: String, args: Any?): List<Any?> {
            val reply = CompletableFuture<List<Any?>>()
            activity.flutterEngine.dartExecutor.sendFromDart("com.pelnetec.pelnetec_mobile/tracking", MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply.complete(listOf("ok", result)) }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply.complete(listOf("error", errorCode, errorDetails)) }
                override fun notImplemented() { reply.complete(listOf("notImplemented")) }
            })
            // Blocks the test thread for up to 20 seconds. get throws if no callback completed the
            // future by then.
            return reply.get(20, TimeUnit.SECONDS)
        }
    }
}
