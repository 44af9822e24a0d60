package com.pelnetec.pelnetec_mobile

import android.content.Intent
import app.tracking.CaptureSettingsProvider
import app.tracking.LocationReadiness
import app.tracking.LocationSettingsResolver
import app.tracking.SurvivalListener
import app.tracking.TrackingBridge
import app.tracking.TrackingCallback2
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

class MainActivity : FlutterActivity() {

    internal val trackingBridge by lazy { TrackingBridge(this) }

    // The Dart methods of the tracking channel, by name; each area registers its own.
    private val trackingCalls = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    // Opens the location settings screen or permission request a capture step needs (9140/9141).
    private val settingsResolver by lazy { LocationSettingsResolver(this) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "com.pelnetec.pelnetec_mobile/tracking").setMethodCallHandler { call, result ->
            trackingCalls[call.method]?.invoke(call, result) ?: result.notImplemented()
        }
        registerSurvivalCalls()
    }

    // Device survival state, the settings step it names, and the duty-day measurement report.
    private fun registerSurvivalCalls() {
        trackingCalls["getDeviceState"] = { _, result -> result.success(trackingBridge.collectDeviceState()) }
        trackingCalls["openSurvivalSettings"] = { call, result ->
            settingsResolver.activityRef = WeakReference(this)
            val snapshot = CaptureSettingsProvider.getInstance(this).snapshot()
            val state = LocationReadiness(snapshot.isReady, snapshot.requiredStep, snapshot.resolutionAvailable, settingsResolver.resolutionInProgress, snapshot.locationAccuracyStatus.wire)
            val onResult = { s: LocationReadiness? ->
                result.success(s?.let { mapOf("ready" to it.ready, "requiredStep" to it.requiredStep, "resolvable" to it.resolvable, "pending" to it.pending, "status" to it.status) })
            }
            TrackingCallback2(settingsResolver, onResult, call.argument<String>("requirement") ?: snapshot.requiredStep ?: "locationAccuracy", 2).invoke(state)
        }
        trackingCalls["getMeasurementSummary"] = { call, result -> trackingBridge.handleMeasurement(call, result, true) }
        trackingCalls["shareMeasurementReport"] = { call, result -> trackingBridge.handleMeasurement(call, result, false) }
    }

    // The settings screen (9140) or permission request (9141) came back: the next resolution may
    // start, and the survival checks that changed are reported for the installed session.
    private fun onSettingsResult(reason: String) {
        settingsResolver.resolutionInProgress = false
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pelnetec.pelnetec_mobile/tracking")
        val listener = SurvivalListener { r, checks -> channel.invokeMethod("survivalStateReported", mapOf("reason" to r, "checks" to checks)) }
        val session = trackingBridge.sessionStore.readCredentialOrNull("")
        if (session != null) trackingBridge.reportSurvivalState(session, reason, listener) else listener.onSurvivalReported(reason, emptyList())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 9140) onSettingsResult("settings_result")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 9141) onSettingsResult("permission_result")
    }
}
