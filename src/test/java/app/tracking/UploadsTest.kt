package app.tracking

import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.tracking.storage.TrackingStorageHelper
import com.pelnetec.pelnetec_mobile.HostSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Instant
import java.util.UUID

/** A shift as the start call leaves it: tokens from the backend stand-in, an open attendance record, the stored session. */
internal class Shift(val app: Context, tenantId: String = "t1", employeeId: String = "e1") {
    val backend = HostSupport.backend()
    val tokens = backend.issueSession(tenantId, employeeId)
    val record = backend.openAttendance(tenantId, employeeId)
    val owner: Credentials
    val db get() = NativeCredentials.getDatabase(app)

    init {
        // A debug build, whose origins allow the backend stand-in on 127.0.0.1.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val saved = CredentialStore(app).saveProfile(
            mapOf("tenantId" to tenantId, "employeeId" to employeeId, "accessToken" to tokens.accessToken,
                "refreshToken" to tokens.refreshToken, "apiBaseUrl" to backend.url(), "attendanceRecordId" to record), 0L)
        assertEquals(SaveOutcome.SAVED, saved)
        owner = CredentialStore(app).readCredential("")!!.ownerKey
    }

    /** Queued points, written as PointRecorder writes a fix. */
    fun seedPoints(count: Int, lat: Double = 52.2) = repeat(count) { i ->
        db.writableDatabase.insert("kf_tracking_points", null, ContentValues().apply {
            put("client_uuid", UUID.randomUUID().toString()); put("attendance_record_id", record)
            put("tenant_id", owner.tenantId); put("employee_id", owner.employeeId); put("installation_id", owner.installationId)
            put("lat", lat + i / 1000.0); put("lng", 21.0); put("accuracy", 5.0); put("provider", "gps")
            put("recorded_at", Instant.now().minusSeconds(60L - i).toString()); put("created_locally_at", Instant.now().toString())
            put("receipt_boot", db.receipts.bootCount()); put("receipt_elapsed", android.os.SystemClock.elapsedRealtime()); put("receipt_age", 0L)
            put("is_mock", 0); put("accuracy_flag", "within_bound")
        })
    }

    fun pending() = db.countUnuploaded(listOf(owner))

    /** Schedules the upload worker as the service does, brings the network up and waits for the run to end. */
    fun runUploads(): WorkInfo {
        NativeCredentials.scheduleUpload(app)
        HostSupport.settle()
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
        repeat(100) {
            HostSupport.settle()
            val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork("kf_native_tracking_upload").get().last()
            if (info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)) return info
            Thread.sleep(100)
        }
        throw AssertionError("the upload worker did not finish")
    }

    companion object {
        /** Forgets the process-wide coordinator of an earlier test's application. */
        fun reset() {
            TrackingCoordinator.instance = null
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class UploadsTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun boot() {
        HostSupport.boot(app)
        Shift.reset()
    }

    @Test
    fun workerUploadsStoredPointsAndAppliesDispositions() {
        val shift = Shift(app)
        shift.seedPoints(5)
        // A point off the globe, which the server rejects for good.
        shift.seedPoints(1, lat = 95.0)
        val info = shift.runUploads()
        assertEquals(WorkInfo.State.SUCCEEDED, info.state)
        assertEquals(5, shift.backend.points().size)
        assertEquals(0, shift.pending())
        assertEquals(1, shift.db.countRows("kf_tracking_quarantine", null, shift.owner))
        assertTrue(shift.backend.requests().contains("POST /locations/batch/v2 -> 200"))
    }
}
