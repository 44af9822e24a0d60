/*
 * Robolectric tests of the upload worker. Shift saves a session profile for tokens and an
 * attendance record that the shared backend issues, seeds queue rows into the tracking database,
 * schedules the unique upload work and polls its WorkInfo until the run ends. Each test then
 * compares what the backend holds with what stays local. Before each test, boot clears the
 * coordinator and boots the host, and only then is a Shift built.
 */
package app.tracking

import android.content.ContentValues
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.tracking.storage.TrackingStorageHelper
import app.tracking.timing.JsonTimingHelper
import com.pelnetec.pelnetec_mobile.HostSupport
import com.pelnetec.pelnetec_mobile.MainActivity
import org.robolectric.Robolectric
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.util.UUID

/** A shift as the start call leaves it: tokens from the backend stand-in, an open attendance record, the stored session. */
internal class Shift(val app: Context, tenantId: String = "t1", employeeId: String = "e1") {
    val backend = HostSupport.backend()
    val tokens = backend.issueSession(tenantId, employeeId)
    val record = backend.openAttendance(tenantId, employeeId)
    /**
     * Set in init from the store after the save; its tenant, employee and installation fields
     * stamp seeded rows and scope every count.
     */
    val owner: Credentials
    /**
     * A getter, so each use fetches the database from NativeCredentials again instead of keeping
     * one reference.
     */
    val db get() = NativeCredentials.getDatabase(app)
    // The backend stand-in serves every test of the run: what this shift sent is read from it.
    private val firstRequest = backend.requests().size
    /**
     * Keeps only what came after construction: 7 earlier entries plus 2 from this shift give a
     * list of 2.
     */
    fun requests() = backend.requests().drop(firstRequest)
    /**
     * Filtering by this shift's record keeps points sent by other tests' shifts out of the counts.
     */
    fun serverPoints() = backend.points().filter { it.optString("attendanceRecordId") == record }
    fun serverCheckOuts() = backend.checkOuts().map { it.getString("attendanceRecordId") }.filter { it == record }

    init {
        val saved = CredentialStore(app).saveProfile(
            mapOf("tenantId" to tenantId, "employeeId" to employeeId, "accessToken" to tokens.accessToken,
                "refreshToken" to tokens.refreshToken, "apiBaseUrl" to backend.url(), "attendanceRecordId" to record), 0L)
        // Fails here, before owner is read, if the profile was not saved.
        assertEquals(SaveOutcome.SAVED, saved)
        owner = CredentialStore(app).readCredential("")!!.ownerKey
    }

    /** Queued points, written as PointRecorder writes a fix. */
    fun seedPoints(count: Int, lat: Double = 52.2) = repeat(count) { i ->
        db.writableDatabase.insert("kf_tracking_points", null, ContentValues().apply {
            // Each row gets a fresh client_uuid.
            put("client_uuid", UUID.randomUUID().toString()); put("attendance_record_id", record)
            put("tenant_id", owner.tenantId); put("employee_id", owner.employeeId); put("installation_id", owner.installationId)
            // With count 3 and lat 52.2 the rows sit at 52.2, 52.201 and 52.202.
            put("lat", lat + i / 1000.0); put("lng", 21.0); put("accuracy", 5.0); put("provider", "gps")
            // Row i is recorded 60 − i seconds ago: i = 0 gives 60 s and i = 4 gives 56 s, so rows
            // rise in time and all lie in the past.
            put("recorded_at", Instant.now().minusSeconds(60L - i).toString()); put("created_locally_at", Instant.now().toString())
            // The receipt fields come from the current boot count and elapsed clock, with age 0.
            put("receipt_boot", db.receipts.bootCount()); put("receipt_elapsed", android.os.SystemClock.elapsedRealtime()); put("receipt_age", 0L)
            put("is_mock", 0); put("accuracy_flag", "within_bound")
        })
    }

    /**
     * Counts unuploaded rows for this owner alone; the tests expect 0 once both points and health
     * events have gone up.
     */
    fun pending() = db.countUnuploaded(listOf(owner))

    /** Schedules the upload worker as the service does, brings the network up and waits for the run to end. */
    fun runUploads(): WorkInfo {
        NativeCredentials.scheduleUpload(app)
        // last() takes the newest entry under the unique work name.
        return awaitWork { WorkManager.getInstance(app).getWorkInfosForUniqueWork("kf_native_tracking_upload").get().last() }
    }

    /** Brings the network up and waits for the work [info] reads to end its run. */
    fun awaitWork(info: () -> WorkInfo): WorkInfo {
        HostSupport.settle()
        // Generous: a first run loads the key store and the database on a busy machine.
        val deadline = System.currentTimeMillis() + 120_000L
        while (System.currentTimeMillis() < deadline) {
            HostSupport.settle()
            val info = info()
            // A run also counts as ended when it is back in ENQUEUED after at least one attempt,
            // which is how a retry looks; the error tests read ENQUEUED this way.
            if (info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)) return info
            // The network comes up for every callback WorkManager has registered by now.
            if (info.state == WorkInfo.State.ENQUEUED) HostSupport.networkUp(app)
            Thread.sleep(100)
        }
        // Reached only after two minutes without an end.
        throw AssertionError("the upload worker did not finish")
    }

    companion object {
        /**
         * Forgets the coordinator an earlier test's application left in this process, then boots
         * the host (which gives this application its own WorkManager).
         */
        fun boot(app: Context) {
            // Cleared first, so a later getInstance builds a coordinator for this application.
            TrackingCoordinator.instance = null
            HostSupport.boot(app)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class UploadsTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun boot() {
        Shift.boot(app)
    }

    @Test
    fun workerUploadsStoredPointsAndAppliesDispositions() {
        val shift = Shift(app)
        shift.seedPoints(5)
        // A point off the globe, which the server rejects for good.
        shift.seedPoints(1, lat = 95.0)
        val info = shift.runUploads()
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        // Five of the six seeded points arrive, and pending is 0, so the rejected one no longer
        // counts as unuploaded; its row is in quarantine.
        assertEquals(5, shift.serverPoints().size)
        assertEquals(0, shift.pending())
        assertEquals(1, shift.db.countRows("kf_tracking_quarantine", null, shift.owner))
        assertTrue(shift.requests().contains("POST /locations/batch/v2 -> 200"))
    }

    @Test
    fun workerUploadsHealthEvents() {
        val shift = Shift(app)
        // The payload carries the record id, so the server check finds this event among those of
        // other tests.
        shift.db.insertHealthEvent(shift.owner, "service_started", "info", org.json.JSONObject().put("reason", shift.record), shift.record)
        assertEquals(WorkInfo.State.SUCCEEDED, shift.runUploads().state)
        assertTrue(shift.backend.healthEvents().any { it.optJSONObject("payload")?.optString("reason") == shift.record })
        assertEquals(0, shift.pending())
    }

    @Test
    fun emptyQueueAsksForTodaysAttendanceAndStopsWhenItIsClosed() {
        val shift = Shift(app)
        // Closed before the run, with no points queued and only a health event.
        shift.backend.closeAttendance(shift.record)
        shift.db.insertHealthEvent(shift.owner, "service_started", "info", null, shift.record)
        shift.runUploads()
        assertTrue(shift.requests().contains("GET /attendance/today -> 200"))
        // Takes the first service start the application recorded after the run.
        val stop = shadowOf(app as android.app.Application).nextStartedService
        assertEquals("com.pelnetec.pelnetec_mobile.tracking.STOP", stop.action)
        assertEquals("server_tracking_inactive", stop.getStringExtra("stop_reason"))
    }

    @Test
    fun serverErrorLeavesPointsQueuedAndRetries() {
        val shift = Shift(app)
        shift.seedPoints(2)
        // Only the next request to the path fails (count 1), with a 500.
        shift.backend.failNext("/locations/batch/v2", 1, 500, "{\"error_code\":\"internal_error\"}", null)
        val info = shift.runUploads()
        // The retry leaves the work ENQUEUED, and both rows stay unuploaded.
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(2, shift.db.countUnuploadedPoints(shift.owner))
        assertTrue(shift.serverPoints().isEmpty())
    }

    @Test
    fun forbiddenBlocksTheOwnerAndTheWorkerFails() {
        val shift = Shift(app)
        shift.seedPoints(2)
        // A 403 fails the work and writes a block reason into the owner state, but the points stay
        // queued.
        shift.backend.failNext("/locations/batch/v2", 1, 403, "{\"error_code\":\"forbidden\"}", null)
        assertEquals(WorkInfo.State.FAILED, shift.runUploads().state)
        val state = TrackingStorageHelper.readOwnerState(shift.db, shift.owner)
        assertEquals("authentication_rejected", state.getString("uploadBlockedReason"))
        assertEquals(2, shift.db.countUnuploadedPoints(shift.owner))
    }

    @Test
    fun tooManyRequestsWaitsForRetryAfter() {
        val shift = Shift(app)
        shift.seedPoints(2)
        // The body and the Retry-After header both ask for 120 seconds; the check sets only a
        // lower bound on the stored delay.
        shift.backend.failNext("/locations/batch/v2", 1, 429, "{\"retryAfterSeconds\":120}", "120")
        assertEquals(WorkInfo.State.ENQUEUED, shift.runUploads().state)
        assertTrue(JsonTimingHelper.readRetryDelay(shift.db, shift.owner) > java.math.BigInteger.valueOf(100_000))
    }

    @Test
    fun maintenanceAtLaunchPrunesQuarantineAndSchedulesTheDrain() {
        val shift = Shift(app)
        shift.seedPoints(2)
        val store = CredentialStore(app)
        // The test goes on only if this returns true.
        assertTrue(CredentialStore.handoverWithDefaults(store, shift.owner.toStorageKey(), store.sessionGeneration(), 0))
        // Ten days before now.
        val old = Instant.now().minusSeconds(10 * 86_400L).toString()
        shift.db.writableDatabase.insert("kf_tracking_quarantine", null, ContentValues().apply {
            put("client_uuid", UUID.randomUUID().toString()); put("lat", 1.0); put("lng", 1.0)
            put("recorded_at", old); put("reason", "invalid_coordinates"); put("quarantined_at", old)
        })
        // Launching the main activity is what runs the maintenance under test.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // An empty write runs on another thread, and join blocks until it returns.
        thread { TrackingCoordinator.getInstance(app).write {} }.join()
        HostSupport.settle()
        // A null owner counts every row; the seeded quarantine row has no owner columns.
        assertEquals(0, shift.db.countRows("kf_tracking_quarantine", null, null))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("kf_native_tracking_upload").get()
        // Exactly one entry under the unique name, and it is ENQUEUED.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
    }
}
