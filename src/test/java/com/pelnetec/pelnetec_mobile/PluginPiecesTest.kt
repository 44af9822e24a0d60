/*
 * Drives the plugin code behind MainActivity's Flutter engine by sending method calls as Dart
 * would and checking the replies: the scanner's camera, torch and permission flow, device info,
 * update check, image compression and selfie capture. Each test boots HostSupport, sets up a fresh
 * MainActivity and swaps the engine's Dart handler so that messages the app sends on the scanner
 * event channel are collected in scannerEvents. Replies come at once, after HostSupport.settle()
 * drains the main looper and WorkManager threads, or from worker threads through the polling
 * awaitReply.
 */
package com.pelnetec.pelnetec_mobile

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.Surface
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class PluginPiecesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private val scannerEvents = ArrayList<Any?>()

    /**
     * Holds the outcome of one call as a single value. The "none" sentinel means no answer yet,
     * and errors become "error <code>" strings so tests can compare them with assertEquals.
     */
    private class Reply : MethodChannel.Result {
        var value: Any? = "none"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode" }
        override fun notImplemented() { value = "notImplemented" }
    }

    @Before
    fun launch() {
        HostSupport.boot(app)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = controller.get()
        // With this handler, app-to-Dart messages never reach a Dart runtime. Only those on EVENTS
        // are kept, and only their arguments.
        main.flutterEngine.dartExecutor.dartHandler = DartExecutor.DartHandler { channel, message, _ ->
            if (channel == EVENTS) scannerEvents += (message as MethodCall).arguments
        }
    }

    /**
     * sendFromDart hands the call to the handler the app registered on the channel. The returned
     * Reply already holds the answer if it was given synchronously.
     */
    private fun call(channel: String, method: String, args: Any? = null) =
        Reply().also { main.flutterEngine.dartExecutor.sendFromDart(channel, MethodCall(method, args), it) }

    // Replies made on worker threads reach the main looper; waits for them.
    private fun awaitReply(reply: Reply): Any? {
        // Polls up to 500 times with 10 ms sleeps, about five seconds plus idle time. Whatever
        // value is there at the end is returned, so a timeout shows up as "none" in the failing
        // assertion.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply.value != "none") return reply.value
            Thread.sleep(10)
        }
        return reply.value
    }

    @Test
    fun scannerOpensTheCameraAndSendsOrientationAndTorchEvents() {
        HostSupport.camera(app)
        call(EVENTS, "listen")
        // The auto torch: in the dark the light sensor turns the torch on, reported as 2 (auto).
        val start = call(SCANNER, "start", mapOf("torch" to 2))
        HostSupport.settle()
        assertEquals(2, (start.value as Map<*, *>)["currentTorchState"])
        val sensors = app.getSystemService(SensorManager::class.java)!!
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT)!!).setValues(floatArrayOf(5f)).build())
        call(SCANNER, "toggleTorch")
        shadowOf(main.windowManager.defaultDisplay).setRotation(Surface.ROTATION_90)
        HostSupport.settle()
        val torch = { state: Int -> mapOf("name" to "torchState", "data" to state) }
        // The expected order is the orientation on start, two auto-torch reports, state 1 after
        // toggleTorch, then the landscape orientation once the display turns 90 degrees.
        assertEquals(listOf("PORTRAIT_UP", torch(2), torch(2), torch(1), "LANDSCAPE_LEFT"), scannerEvents)
    }

    @Test
    fun cameraPermissionRequestAnswersPendingDeniedAndGranted() {
        val first = call(SCANNER, "request")
        // A second request while the first is unanswered errors at once instead of queuing. The
        // first Reply stays "none" until the permission result arrives.
        assertEquals("error MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING", call(SCANNER, "request").value)
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        // Delivers a denial for the pending request, which answers the first call with false.
        main.onRequestPermissionsResult(1926, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, first.value)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(true, call(SCANNER, "request").value)
    }

    @Test
    fun deviceInfoRepliesWithInstallationAndDevice() {
        val info = awaitReply(call("com.pelnetec.pelnetec_mobile/tracking", "getDeviceInfo")) as Map<*, *>
        assertEquals(
            setOf("installationId", "manufacturer", "model", "installerPackage", "iosDistributionEnvironment", "iosDistributionVerified", "isDebug"),
            info.keys,
        )
        assertTrue((info["installationId"] as String).isNotBlank())
        assertEquals(false, info["iosDistributionVerified"])
    }

    @Test
    fun checkForUpdateAnswersNoUpdateAndResumeStartsNothing() {
        val reply = call("de.ffuf.in_app_update/methods", "checkForUpdate")
        HostSupport.settle()
        val info = reply.value as Map<*, *>
        assertEquals(1, info["updateAvailability"])
        assertEquals(false, info["immediateAllowed"])
        assertEquals(app.packageName, info["packageName"])
        // No activity is started for result after resume, so no update flow was launched.
        controller.pause().resume()
        HostSupport.settle()
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }

    @Test
    fun compressWithListCompressesAndRefusesUnknownFormats() {
        // A 40×20 PNG is the input. The list arguments are positional, and the second call differs
        // only in the sixth and seventh elements (false and 2 instead of true and 0), which the
        // plugin refuses with unsupported_format.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val jpeg = awaitReply(call(COMPRESS, "compressWithList", listOf(png, 20, 10, 80, 0, true, 0, false, 1)))
        assertTrue((jpeg as ByteArray).isNotEmpty())
        assertEquals("error unsupported_format", awaitReply(call(COMPRESS, "compressWithList", listOf(png, 20, 10, 80, 0, false, 2, false, 1))))
    }

    @Test
    fun selfieWithoutCameraToastsAndCancels() {
        // The plugin starts SelfieCaptureActivity for result. Robolectric only records that start,
        // so the test builds the activity itself from the recorded intent.
        val reply = call("com.pelnetec.pelnetec_mobile/selfie", "captureSelfie")
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(SelfieCaptureActivity::class.java.name, started.intent.component!!.className)
        val selfie = Robolectric.buildActivity(SelfieCaptureActivity::class.java, started.intent).setup().get()
        HostSupport.settle()
        // HostSupport.camera was not called here, so the selfie screen finds no camera: it shows a
        // toast, finishes and sets RESULT_CANCELED.
        assertEquals("Unable to open the camera on this device.", ShadowToast.getTextOfLatestToast())
        assertTrue(selfie.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(selfie).resultCode)
        // Feeding the cancelled result back to MainActivity is what answers the pending Dart call,
        // with false.
        shadowOf(main).receiveResult(started.intent, shadowOf(selfie).resultCode, null)
        assertEquals(false, reply.value)
    }

    private companion object {
        const val EVENTS = "dev.steenbakker.mobile_scanner/scanner/event"
        const val SCANNER = "dev.steenbakker.mobile_scanner/scanner/method"
        const val COMPRESS = "flutter_image_compress"
    }
}
