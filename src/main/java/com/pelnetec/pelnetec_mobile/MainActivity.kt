package com.pelnetec.pelnetec_mobile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.jobalert.AlertResources
import app.jobalert.NotificationSettingsHelper
import app.tracking.TrackingBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    internal val trackingBridge by lazy { TrackingBridge(this) }

    // The Dart methods of the tracking channel, by name; each area registers its own.
    private val trackingCalls = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    private var jobAlertChannel: MethodChannel? = null
    private var launchJobAlert: Map<String, String?>? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "com.pelnetec.pelnetec_mobile/tracking").setMethodCallHandler { call, result ->
            trackingCalls[call.method]?.invoke(call, result) ?: result.notImplemented()
        }
        setUpJobAlertChannel(flutterEngine)
        setUpNotificationSettingsChannel(flutterEngine)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dart is not listening yet at launch, so the launch alert waits until Dart asks for it.
        launchJobAlert = jobAlertArguments(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        jobAlertArguments(intent)?.let { jobAlertChannel?.invokeMethod("jobAlert", it) }
    }

    // The user's choice on a job alert (notification action or alert screen) goes on to Dart:
    // pushed as "jobAlert" while running, taken once with "takeLaunchJobAlert" after a launch.
    private fun setUpJobAlertChannel(flutterEngine: FlutterEngine) {
        jobAlertChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pelnetec.pelnetec_mobile/job_alert").apply {
            setMethodCallHandler { call, result ->
                if (call.method != "takeLaunchJobAlert") return@setMethodCallHandler result.notImplemented()
                result.success(launchJobAlert)
                launchJobAlert = null
            }
        }
    }

    private fun jobAlertArguments(intent: Intent?): Map<String, String?>? {
        if (intent?.action != "com.pelnetec.pelnetec_mobile.JOB_ALERT") return null
        return mapOf(
            "job_alert_action" to intent.getStringExtra("job_alert_action"),
            "job_alert_data" to intent.getStringExtra("job_alert_data"),
        )
    }

    // Alert settings and status; Dart also stores the profile the alert texts are built from.
    private fun setUpNotificationSettingsChannel(flutterEngine: FlutterEngine) {
        val settings = NotificationSettingsHelper(this)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pelnetec.pelnetec_mobile/notification_settings").setMethodCallHandler { call, result ->
            when (call.method) {
                "openSettings" -> result.success(settings.openSettings(call.argument<String>("feature").orEmpty()))
                "getStatus" -> result.success(settings.getStatus())
                "saveProfile" -> {
                    getSharedPreferences("pelnetec_job_alert", Context.MODE_PRIVATE).edit()
                        .putString("profile", call.argument<String>("profile")).apply()
                    result.success(null)
                }
                "dismissRingingAlerts" -> {
                    AlertResources.dismissRingingAlerts(this, call.argument<String>("jobId").orEmpty())
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }
}
