/*
 * Tests the survival and measurement methods of the tracking channel: device state verdicts,
 * opening system settings or permission prompts, pushing changed verdicts to Dart, and exporting
 * and sharing a day's capture samples. launch boots HostSupport, opens the launcher activity and
 * swaps the Dart handler, so every message native code sends toward Dart is kept in toDart instead
 * of delivered. call sends a method as if from Dart and idles the main looper until a callback
 * fires or 10 seconds pass. The After hook puts Build.MANUFACTURER back, because
 * survivalVerdictRules changes that static field and it would otherwise leak into later tests.
 */
package app.tracking

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import android.os.PowerManager
import com.pelnetec.pelnetec_mobile.HostSupport
import com.pelnetec.pelnetec_mobile.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SurvivalMeasurementTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val channel = "com.pelnetec.pelnetec_mobile/tracking"
    /**
     * Every MethodCall native code sent toward Dart, in order. Tests pick reports out of it by
     * method name.
     */
    private val toDart = ArrayList<MethodCall>()
    private lateinit var activity: MainActivity

    @Before
    fun launch() {
        HostSupport.boot(app)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The handler ignores its reply argument, so native code waiting on an answer from Dart
        // gets none from here.
        activity.flutterEngine.dartExecutor.dartHandler = DartExecutor.DartHandler { _, message, _ -> toDart.add(message as MethodCall) }
    }

    /**
     * Restores the manufacturer field that survivalVerdictRules overwrites.
     */
    @After
    fun manufacturer() = ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "robolectric")

    /** A Dart call on the tracking channel; waits for a reply posted from a worker thread. */
    private fun call(method: String, args: Any? = null): Any? {
        var reply: Any? = null
        // A separate done flag is needed because a successful reply may be null.
        var done = false
        activity.flutterEngine.dartExecutor.sendFromDart(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result; done = true }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error:$errorCode"; done = true }
            override fun notImplemented() { reply = "notImplemented"; done = true }
        })
        val until = System.currentTimeMillis() + 10_000
        // After 10 seconds without an answer it returns null instead of failing, so a caller that
        // casts the reply fails there.
        while (!done && System.currentTimeMillis() < until) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return reply
    }

    /** The session a start stores, holding the owner ticket as a running capture does. */
    private fun installSession(employeeId: String): NativeTrackingSession {
        // Issues tokens for tenant t1, then stores a profile whose attendance record id is built
        // from the employee id, e.g. rec-e1 for e1.
        val tokens = HostSupport.backend().issueSession("t1", employeeId)
        val store = activity.trackingBridge.sessionStore
        store.saveProfile(
            mapOf(
                "tenantId" to "t1", "employeeId" to employeeId, "accessToken" to tokens.accessToken,
                "refreshToken" to tokens.refreshToken, "apiBaseUrl" to "https://api.service.example", "attendanceRecordId" to "rec-$employeeId",
            ),
            0L,
        )
        // Resolving the ticket state gives the stored session its owner ticket. The session
        // returned is then read back from the store.
        store.resolveTicketState()
        return store.readCredentialOrNull("")!!
    }

    @Test
    fun deviceStateAnswersTheSurvivalVerdicts() {
        // On a fresh device the battery verdict is unknown and autostart is not applicable. No
        // autostart targets are listed, and the watchdog flag is on.
        val state = call("getDeviceState") as Map<*, *>
        assertEquals("unknown", state["batteryExemptionState"])
        assertEquals("not_applicable", state["autostartState"])
        assertEquals(false, state["isIgnoringBatteryOptimizations"])
        assertEquals(false, state["isMiui"])
        assertEquals(Build.VERSION.SDK_INT, state["androidSdk"])
        assertEquals(emptyList<String>(), state["autostartTargets"])
        assertEquals(true, (state["flags"] as Map<*, *>)["watchdog"])
    }

    @Test
    fun settingsScreenOpensAndItsResultIsReported() {
        val session = installSession("e1")
        // With fine location granted and location turned off, the first screen opened is the
        // location source settings, with request code 9140.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        val reply = call("openSurvivalSettings") as Map<*, *>
        // The reply says the screen opened, but its effect is not yet verified.
        assertEquals("settings_opened_unverified", reply["status"])
        val opened = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", opened.intent.action)
        assertEquals(9140, opened.requestCode)
        // A second call while the screen is open passes the state through as pending.
        assertEquals(true, (call("openSurvivalSettings") as Map<*, *>)["pending"])

        // Even a cancelled screen makes native code push survivalStateReported with reason
        // settings_result.
        shadowOf(activity).receiveResult(opened.intent, android.app.Activity.RESULT_CANCELED, null)
        val report = toDart.single { it.method == "survivalStateReported" }.arguments as Map<*, *>
        assertEquals("settings_result", report["reason"])
        // An unknown battery verdict stores as no value, so it has nothing new to report.
        assertEquals(listOf("autostart", "location_accuracy", "precise_location"), report["checks"])
        // Each reported check is also written as a survival_state_report health event for the
        // session's employee, so three checks give three rows.
        val events = NativeCredentials.getDatabase(app).readableDatabase
            .rawQuery("SELECT COUNT(*) FROM kf_tracking_health_events WHERE event_type = 'survival_state_report' AND employee_id = ?", arrayOf(session.employeeId))
            .use { it.moveToFirst(); it.getInt(0) }
        assertEquals(3, events)
        // The screen came back, so the next call opens it again.
        assertEquals(false, (call("openSurvivalSettings") as Map<*, *>)["pending"])
        assertEquals(9140, shadowOf(activity).nextStartedActivityForResult.requestCode)
    }

    @Test
    fun permissionStepAsksOnceThenOpensAppDetails() {
        // Without a location grant, the first step is a permission request with code 9141.
        call("openSurvivalSettings")
        assertEquals(9141, shadowOf(activity).lastRequestedPermission.requestCode)
        // A denied result fed back through onRequestPermissionsResult reaches Dart with reason
        // permission_result. It is the only message in toDart.
        activity.onRequestPermissionsResult(9141, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(-1))
        assertEquals("permission_result", (toDart.single().arguments as Map<*, *>)["reason"])
        // Asked before and no rationale offered: the dialog would not show, so app details opens.
        call("openSurvivalSettings")
        // The second attempt opens the app details screen instead of another permission dialog.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun survivalVerdictRules() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // Verdicts are read from this preferences file and from the shadowed power manager, both
        // set directly by the test.
        val prefs = app.getSharedPreferences("pelnetec_tracking_survival", Context.MODE_PRIVATE)
        // Battery: a stored grant is not trusted, a recorded settings visit is; the live exemption wins.
        prefs.edit().putString("battery_exemption_state", "verified_granted").commit()
        // A stored verified_granted battery state alone maps to UNKNOWN.
        assertEquals(LocationAccuracyState.UNKNOWN, DeviceState.checkBatteryExemption(app))
        prefs.edit().putString("battery_exemption_state", "settings_opened_unverified").commit()
        // A stored settings visit is kept as SETTINGS_OPENED_UNVERIFIED.
        assertEquals(LocationAccuracyState.SETTINGS_OPENED_UNVERIFIED, DeviceState.checkBatteryExemption(app))
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        // Once the platform reports the app as exempt, the verdict is VERIFIED_GRANTED whatever is
        // stored.
        assertEquals(LocationAccuracyState.VERIFIED_GRANTED, DeviceState.checkBatteryExemption(app))
        // Autostart applies on restrictive vendors only, and a stored grant drops to unknown.
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        prefs.edit().putString("autostart_state", "verified_granted").commit()
        assertEquals(LocationAccuracyState.UNKNOWN, DeviceState.checkAutostart(app))
        // Registering the vendor's autostart activity makes it a resolvable target, which
        // getDeviceState then lists.
        shadowOf(app.packageManager).addActivityIfNotPresent(
            ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        )
        val state = call("getDeviceState") as Map<*, *>
        // Device state now shows both vendor flags, the live battery grant and one autostart
        // target.
        assertEquals(listOf(true, true, "verified_granted", listOf("miui_autostart")),
            listOf(state["isMiui"], state["isAggressiveOem"], state["batteryExemptionState"], state["autostartTargets"]))
        // Only changed verdicts are reported, once.
        val db = NativeCredentials.getDatabase(app)
        DeviceState.reportPending(app, db, null, null)
        // Once reportPending has run, collectPendingReports finds nothing left to send.
        assertEquals(emptyList<Any>(), DeviceState.collectPendingReports(app))
    }

    @Test
    fun measurementDaysListExportAndShare() {
        val session = installSession("e1")
        // Records an attempt and a start for capture c1 directly, so the summary holds one day
        // with one start.
        val recorder = CaptureRecorder(app, NativeCredentials.getDatabase(app))
        val capture = JSONObject().put("captureSessionId", "c1").put("sessionGeneration", 1).put("startedAt", "2024-01-01T00:00:00Z")
        recorder.recordCapture(session, "capture_attempt", capture)
        recorder.recordCapture(session, "capture_start", capture)
        val owner = mapOf("expectedTenantId" to "t1", "expectedEmployeeId" to "e1")

        // The summary is asked for with the owner the stored session holds.
        val days = (call("getMeasurementSummary", owner) as Map<*, *>)["captureSummary"] as List<*>
        val day = (days.single() as Map<*, *>)["dutyDay"] as String
        assertEquals(1, (days.single() as Map<*, *>)["captureStartCount"])

        // Sharing writes the day's export to a file and returns its path. The file holds the duty
        // day and the samples in recorded order.
        val path = call("shareMeasurementReport", owner + mapOf("dutyDay" to day, "title" to "Report")) as String
        val export = JSONObject(File(path).readText())
        assertEquals(day, export.getString("dutyDay"))
        assertEquals(listOf("capture_attempt", "capture_start"),
            (0 until export.getJSONArray("samples").length()).map { export.getJSONArray("samples").getJSONObject(it).getString("eventType") })
        // The share goes out as a chooser wrapping an ACTION_SEND intent.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The stream URI is built from the file provider authority, the tracking_measurements
        // root, and the export's folder and file names, so the export must sit where the provider
        // exposes it.
        assertEquals("content://com.pelnetec.pelnetec_mobile.fileprovider/tracking_measurements/" + File(path).parentFile!!.name + "/" + File(path).name,
            send.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun measurementForAnotherOwnerIsRefused() {
        installSession("e1")
        val args = mapOf("expectedTenantId" to "t1", "expectedEmployeeId" to "e1", "dutyDay" to "2024-01-01")
        // The owner ticket was handed over after the call was allowed in.
        activity.trackingBridge.sessionStore.issueHandoverTicket("sign_out")
        // call turns error replies into "error:" plus the code, so codes are compared as strings.
        assertEquals("error:measurement_owner_changed", call("shareMeasurementReport", args))
        // An expected employee other than the stored one fails with measurement_owner_unavailable.
        assertEquals("error:measurement_owner_unavailable", call("getMeasurementSummary", args + ("expectedEmployeeId" to "e2")))
    }
}
