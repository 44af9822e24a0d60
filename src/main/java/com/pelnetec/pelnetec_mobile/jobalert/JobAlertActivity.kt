/*
 * Shows a job alert as a full-screen Flutter screen that can appear over the lock screen. Each
 * launch or new intent stores the alert in alertsById, restarts the ring and re-arms a single
 * delayed timeoutTask on the main handler. The Dart entrypoint gets the alert state JSON as its
 * only argument, and later states are pushed over the job_alert_screen channel as "alert" calls.
 * Dart replies through onMethodCall, which finds alerts by notification id, so only alerts this
 * activity has received can be opened or deferred.
 */
package com.pelnetec.pelnetec_mobile.jobalert

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import app.core.CapturePolicy
import app.jobalert.AlertResources
import app.jobalert.FinishActivityRunnable
import app.jobalert.JobAlertAction
import app.jobalert.JobAlertPlayer
import app.jobalert.JobAlertPayload
import app.jobalert.KeyguardDismissHandler
import app.jobalert.LockScreenHelper
import app.jobalert.NotificationStateStore
import app.tracking.storage.TrackingStorageHelper
import connect.DispatchTask
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class JobAlertActivity : FlutterActivity() {

    @JvmField internal var methodChannel: MethodChannel? = null
    /**
     * Set to true in the open branch before the keyguard request, and nothing in this class resets
     * it.
     */
    @JvmField internal var isResumed = false

    // Alerts received by this activity, keyed by notification id.
    private val alertsById = linkedMapOf<String, JobAlertPayload>()

    @JvmField internal val handler = Handler(Looper.getMainLooper())
    /**
     * Posted 12 s after each launch or new intent. The removeCallbacks before every post keeps at
     * most one copy pending, so a new alert restarts the full window.
     */
    @JvmField internal val timeoutTask = FinishActivityRunnable(this, 0)
    private val TIMEOUT_MS = 12_000L // 12 seconds

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        methodChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.pelnetec.pelnetec_mobile/job_alert_screen",
        ).apply {
            setMethodCallHandler(this@JobAlertActivity::onMethodCall)
        }
    }

    override fun getDartEntrypointFunctionName(): String = "jobAlertMain"

    override fun getDartEntrypointLibraryUri(): String =
        "package:pelnetec_mobile/features/notifications/job_alert/job_alert_main.dart"

    override fun getDartEntrypointArgs(): List<String> {
        // Built from the launching intent. Alerts that arrive later go through onNewIntent
        // instead, because these args are only used when the Dart entrypoint starts.
        return listOf(AlertResources.buildAlertStateJson(this, intent))
    }

    override fun shouldHandleDeeplinking(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            LockScreenHelper.showWhenLocked(this)
            LockScreenHelper.turnScreenOn(this)
        } else {
            // Before API 27 the lock-screen behaviour is set through window flags.
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Stored before super.onCreate starts the Flutter side, so a Dart call can already find
        // the launch alert by its id. Unparseable data leaves the map empty, and open or not_now
        // then report missing_alert.
        TrackingStorageHelper.jobAlertFromJson(intent?.getStringExtra("job_alert_data"))?.let { alertsById[it.getField("notification_id")] = it }
        super.onCreate(savedInstanceState)
        CapturePolicy.currentAlertActivity = this
        // The screen rings for the alert's ring window; the player stops itself after 10 s.
        JobAlertPlayer.startAlert(this)
        handler.removeCallbacks(timeoutTask)
        handler.postDelayed(timeoutTask, TIMEOUT_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacks(timeoutTask)
        JobAlertPlayer.stopAlert()
        // Identity check: if a newer alert screen has registered itself, it stays registered.
        if (CapturePolicy.currentAlertActivity === this) {
            CapturePolicy.currentAlertActivity = null
        }
        // Detaches the handler so no Dart call reaches a destroyed activity.
        methodChannel?.setMethodCallHandler(null)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so a later activity_ready rebuilds state from this newest
        // alert.
        setIntent(intent)
        // A repeated notification id replaces its older entry, and other ids stay in the map.
        TrackingStorageHelper.jobAlertFromJson(intent.getStringExtra("job_alert_data"))?.let { alert -> alertsById[alert.getField("notification_id")] = alert }
        handler.removeCallbacks(timeoutTask)
        handler.postDelayed(timeoutTask, TIMEOUT_MS)
        JobAlertPlayer.startAlert(this)
        methodChannel?.invokeMethod("alert", AlertResources.buildAlertStateJson(this, intent))
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val nid = call.argument<String>("notification_id")
        // Null when the call has no notification_id or the id was never received here.
        val alert = nid?.let { alertsById[it] }

        when (call.method) {
            "open" -> {
                if (alert == null) {
                    result.error("job_alert_activity_missing_alert", "Missing alert", null)
                    return
                }
                // The alert is taken up, so the timeout leaves it open while the keyguard asks;
                // once it is dismissed, MainActivity gets the action and this screen finishes.
                val action = call.argument<String>("action")
                    ?.let { JobAlertAction.Companion.findByName(it) } ?: JobAlertAction.OPEN
                val handOver = DispatchTask(this, alert, action, 1)
                isResumed = true
                JobAlertPlayer.stopAlert()
                // An unlocked phone has no keyguard to dismiss (it would report an error), so the
                // hand-over runs at once.
                val keyguard = getSystemService(KeyguardManager::class.java)
                // requestDismissKeyguard exists from API 26, so older versions and unlocked phones
                // take the else branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && keyguard?.isKeyguardLocked == true) {
                    keyguard.requestDismissKeyguard(this, KeyguardDismissHandler(handOver, this))
                } else {
                    handOver.invoke()
                }
                // Dart is answered at once, before any keyguard dismissal finishes.
                result.success(null)
            }
            "not_now" -> {
                // The null alert check also covers a missing id, and the empty check refuses an
                // alert stored under an empty id.
                if (alert == null || nid.isNullOrEmpty()) {
                    result.error(
                        "job_alert_activity_missing_alert",
                        "Missing alert",
                        null,
                    )
                    return
                }
                JobAlertPlayer.stopAlert()
                // Same bookkeeping as the DISMISSED broadcast in JobAlertActionReceiver, done
                // after silencing the ring.
                NotificationStateStore(getSharedPreferences("pelnetec_job_alert", MODE_PRIVATE)).markHandled(System.currentTimeMillis(), nid)
                AlertResources.cancelMissedWork(this, nid)
                result.success(null)
            }

            "dismiss_alert" -> {
                // Needs no stored alert; a missing id is passed on as an empty string.
                AlertResources.dismissAlert(
                    applicationContext,
                    nid.orEmpty(),
                    true,
                )
                result.success(null)
            }

            "activity_ready" -> {
                // Dart signals it is ready and gets the current intent's state again, which covers
                // a push sent before its listener existed.
                methodChannel?.invokeMethod(
                    "alert",
                    AlertResources.buildAlertStateJson(this, intent),
                )
                result.success(null)
            }
            "finish" -> {
                finishAndRemoveTask()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}
