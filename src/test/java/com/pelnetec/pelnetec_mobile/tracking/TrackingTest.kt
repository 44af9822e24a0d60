/*
 * Runs native location tracking from a Dart startTracking call through PelneTecTrackingService
 * into its database, with sessions and attendance coming from HostSupport's backend on 127.0.0.1.
 * Before each test the app-context singletons are cleared and location permissions are granted.
 * startTracking polls the main looper, running any service the app asks for, until Dart gets a
 * reply. Fixes go through the shadow LocationManager and are followed by draining the service's
 * eventExecutor, so the SQLite tables can be read back at once.
 */
package com.pelnetec.pelnetec_mobile.tracking

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.WorkManager
import app.tracking.CaptureSettingsProvider
import app.tracking.CredentialStore
import app.tracking.DeviceState
import app.tracking.TrackingCoordinator
import com.pelnetec.pelnetec_mobile.HostSupport
import com.pelnetec.pelnetec_mobile.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import app.tracking.MotionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private var controller: ServiceController<PelneTecTrackingService>? = null
    private val service get() = controller?.get()

    @Before
    fun boot() {
        // One process per test: the singletons that hold an application context start afresh.
        TrackingCoordinator.instance = null
        CredentialStore.instance = null
        // The instance is set through reflection with a null receiver, which works only because
        // the field is static.
        CaptureSettingsProvider::class.java.getDeclaredField("instance").let { it.isAccessible = true; it.set(null, null) }
        PelneTecTrackingService.instance = null
        HostSupport.boot(app)
        // Fine, coarse and background location are granted up front, so the refusals tested below
        // come from other causes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    /** Starts tracking from Dart, runs the service the start asks for and returns the reply. */
    private fun startTracking(args: Map<String, Any?>): Map<*, *> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var reply: Any? = null
        activity.flutterEngine.dartExecutor.sendFromDart(
            "com.pelnetec.pelnetec_mobile/tracking",
            MethodCall("startTracking", args),
            object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = errorCode }
                override fun notImplemented() { reply = "notImplemented" }
            },
        )
        // Polls for up to 20 s of wall time. Each pass runs any service start the app has
        // requested, so a reply that needs the running service can still arrive.
        val until = System.currentTimeMillis() + 20_000
        while (reply == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let { runService(it) }
            Thread.sleep(20)
        }
        return reply as Map<*, *>
    }

    private fun runService(intent: Intent) {
        assertEquals(PelneTecTrackingService::class.java.name, intent.component!!.className)
        // create, then startCommand with flags 0 and start id 1, as for a first start.
        controller = Robolectric.buildService(PelneTecTrackingService::class.java, intent).create().startCommand(0, 1)
    }

    /**
     * Each call issues a new session and opens an attendance record on the backend. apiBaseUrl
     * defaults to the backend's own URL.
     */
    private fun sessionArgs(tenant: String, employee: String, apiBaseUrl: String = HostSupport.backend().url()): Map<String, Any?> {
        val backend = HostSupport.backend()
        val session = backend.issueSession(tenant, employee)
        return mapOf(
            "attendanceRecordId" to backend.openAttendance(tenant, employee),
            "accessToken" to session.accessToken,
            "refreshToken" to session.refreshToken,
            "tenantId" to tenant,
            "employeeId" to employee,
            "apiBaseUrl" to apiBaseUrl,
        )
    }

    private fun fix(lat: Double, lng: Double, speed: Float? = null) {
        // The fixes come 16 s apart, past the 15 s interval of the request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        HostSupport.gpsFix(app, lat, lng, speed = speed)
        HostSupport.settle()
        // Waiting on an empty task queued behind the service's own work ensures the fix was
        // handled before the caller queries the database, provided eventExecutor runs tasks in
        // order.
        service!!.eventExecutor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun storedPoints(): Int =
        service!!.db.readableDatabase.rawQuery("SELECT COUNT(*) FROM kf_tracking_points", null).use { it.moveToFirst(); it.getInt(0) }

    private fun healthEvents(): List<String> =
        service!!.db.readableDatabase.rawQuery("SELECT event_type FROM kf_tracking_health_events", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }

    /** A started shift whose service the system then killed. */
    private fun killedShift() {
        assertEquals(true, startTracking(sessionArgs("t1", "e4"))["started"])
        // Only the restart under test may bring the service back, not the periodic watchdog.
        androidx.work.WorkManager.getInstance(app).cancelAllWork()
        HostSupport.settle()
        // Destroying the service plays the part of the system killing it.
        controller!!.destroy()
        HostSupport.settle()
    }

    /**
     * Returns the first service start the app requests within 10 s of wall time, or null.
     */
    private fun waitForStartedService(): Intent? {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun startWithAGoodSessionRunsTheServiceAndStoresFixes() {
        val reply = startTracking(sessionArgs("t1", "e1"))
        // The reply's text is the assertion message, so a failure shows the refusal reason.
        assertEquals(reply.toString(), true, reply["started"])
        assertNull(reply["failure"])
        fix(52.10, 21.00)
        fix(52.11, 21.01)
        fix(52.12, 21.02)
        assertEquals(3, storedPoints())
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("kf_native_tracking_upload").get().isNotEmpty())
        // The capture session's attempt and its first fix are kept for the duty-day report.
        assertEquals("capture_attempt,first_fix", service!!.db.readableDatabase
            .rawQuery("SELECT group_concat(kind) FROM kf_tracking_measurement_starts", null).use { it.moveToFirst(); it.getString(0) })
    }

    @Test
    fun startFromAnUntrustedOriginIsRefused() {
        // The session itself is valid, but the API URL is a different origin from the backend. The
        // start is refused before any service runs, so service stays null.
        val reply = startTracking(sessionArgs("t1", "e2", apiBaseUrl = "https://tracking.example.net"))
        assertEquals(false, reply["started"])
        assertEquals("untrusted_origin", reply["failure"])
        assertNull(service)
    }

    @Test
    fun startForAnotherEmployeeThanTheTokensIsRefused() {
        // The tokens are issued for e7 while the request names e9.
        val reply = startTracking(sessionArgs("t1", "e7") + ("employeeId" to "e9"))
        assertEquals(false, reply["started"])
        assertEquals("owner_mismatch", reply["failure"])
    }

    @Test
    fun startWithLocationOffAsksForTheLocationStep() {
        // With location services off, the failure is location_accuracy and the reply names the
        // Dart step to show.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val reply = startTracking(sessionArgs("t1", "e3"))
        assertEquals(false, reply["started"])
        assertEquals("location_accuracy", reply["failure"])
        assertEquals("locationAccuracy", reply["requiredStep"])
    }

    @Test
    fun stopEndsTheServiceAndKeepsItsPointsQueued() {
        assertEquals(true, startTracking(sessionArgs("t1", "e5"))["started"])
        fix(52.10, 21.00)
        Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.sendFromDart(
            "com.pelnetec.pelnetec_mobile/tracking",
            MethodCall("stopTracking", null),
            object : MethodChannel.Result {
                override fun success(result: Any?) {}
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
                // A stopTracking left unhandled fails the test, while success and error are both
                // accepted.
                override fun notImplemented() = throw AssertionError("stopTracking")
            },
        )
        // The stop arrives as an ACTION_STOP start command, which the test hands to the running
        // service itself.
        val stop = shadowOf(app).nextStartedService!!
        assertEquals(PelneTecTrackingService.ACTION_STOP, stop.action)
        service!!.onStartCommand(stop, 0, 2)
        HostSupport.settle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The single fix taken before the stop is still in the table with no upload time.
        assertEquals(1, service!!.db.readableDatabase.rawQuery("SELECT COUNT(*) FROM kf_tracking_points WHERE uploaded_at IS NULL", null).use { it.moveToFirst(); it.getInt(0) })
        assertTrue("service_stopped" in healthEvents())
    }

    @Test
    fun bootWithTrackingOnRestartsTheService() {
        killedShift()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        val restart = waitForStartedService()!!
        assertEquals("boot", restart.getStringExtra("trigger_type"))
        runService(restart)
        HostSupport.settle()
        assertTrue(service!!.locationUpdatesRegistered)
    }

    @Test
    fun wakeWithItsFlagOffStandsDown() {
        killedShift()
        // With pendingIntentResurrection off, the wake broadcast must only log wake_stood_down and
        // start no service. The loop waits up to 10 s for that event.
        DeviceState.savePolicyFlags(app, mapOf("pendingIntentResurrection" to false))
        app.sendBroadcast(Intent("com.pelnetec.pelnetec_mobile.tracking.WAKE_LOCATION").setPackage(app.packageName))
        val until = System.currentTimeMillis() + 10_000
        while ("wake_stood_down" !in healthEvents() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("wake_stood_down" in healthEvents())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun activityTransitionsMoveTheMotionState() {
        assertEquals(true, startTracking(sessionArgs("t1", "e7"))["started"])
        fix(52.10, 21.00)
        // STILL maps to STATIONARY and IN_VEHICLE to MOVING. Each ENTER transition arrives as a
        // WAKE_ACTIVITY broadcast with parallel type arrays, and the loop waits up to 10 s for the
        // tracker to reach the expected state.
        for ((activity, expected) in listOf(DetectedActivity.STILL to MotionState.STATIONARY, DetectedActivity.IN_VEHICLE to MotionState.MOVING)) {
            app.sendBroadcast(Intent("com.pelnetec.pelnetec_mobile.tracking.WAKE_ACTIVITY").setPackage(app.packageName)
                .putExtra(ActivityTransitionResult.EXTRA_ACTIVITY_TYPES, intArrayOf(activity))
                .putExtra(ActivityTransitionResult.EXTRA_TRANSITION_TYPES, intArrayOf(ActivityTransition.ACTIVITY_TRANSITION_ENTER)))
            val until = System.currentTimeMillis() + 10_000
            while (service!!.motionTracker?.state != expected && System.currentTimeMillis() < until) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertEquals(expected, service!!.motionTracker?.state)
        }
    }

    @Test
    fun deadlineAlarmTakesAFreshFixWhileStationary() {
        assertEquals(true, startTracking(sessionArgs("t1", "e6"))["started"])
        // After a fix at speed 0 an alarm is scheduled, and the test reads it before any more time
        // passes.
        fix(52.10, 21.00, speed = 0f)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.peekNextScheduledAlarm()!!
        // In doze the main thread sleeps through the deadline; only the exact alarm wakes the app.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtMs - SystemClock.elapsedRealtime()))
        TrackingDeadlineReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        service!!.eventExecutor.submit {}.get()
        // Handling the deadline schedules the next alarm later than the one just fired.
        assertTrue(alarms.peekNextScheduledAlarm()!!.triggerAtMs > alarm.triggerAtMs)
        // The next fix completes the fresh-fix attempt, which is recorded as a
        // stationary_fresh_fix measurement with outcome success.
        fix(52.10, 21.00)
        val outcome = service!!.db.readableDatabase.rawQuery("SELECT data FROM kf_tracking_measurements WHERE event_type = 'stationary_fresh_fix'", null)
            .use { it.moveToFirst(); JSONObject(it.getString(0)).getString("outcome") }
        assertEquals("success", outcome)
    }
}
