/*
 * Exercises the job-alert flow under Robolectric. A push broadcast becomes either a ringing
 * call-style notification or a plain one, and a missed check is scheduled in WorkManager under a
 * unique name per notification id. Broadcasts, the full-screen alert activity, MainActivity's
 * channels and the string pack then decide how the alert ends and what it says. Tests observe the
 * outcome through NotificationManager's shadow, the pelnetec_job_alert preferences (ringing,
 * handled, profile) and the unique work's state. Every step that sends a broadcast or starts work
 * is followed by HostSupport.settle(), so receivers and workers have run before anything is
 * asserted.
 */
package com.pelnetec.pelnetec_mobile.jobalert

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.os.Looper
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.jobalert.AlertResources
import app.jobalert.JobAlertAction
import app.jobalert.JobAlertPlayer
import app.tracking.storage.TrackingStorageHelper
import com.pelnetec.pelnetec_mobile.HostSupport
import com.pelnetec.pelnetec_mobile.MainActivity
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class JobAlertsTest {

    private val app: Context = RuntimeEnvironment.getApplication()
    private val nm get() = app.getSystemService(NotificationManager::class.java)!!
    private val prefs get() = app.getSharedPreferences("pelnetec_job_alert", Context.MODE_PRIVATE)

    @Before
    fun boot() = HostSupport.boot(app)

    /**
     * A minimal job_assigned payload with ring set. Every value is a String because push extras
     * are put as string extras.
     */
    private fun alert(id: String, job: String = "42") = mapOf(
        "type" to "job_assigned", "ring" to "1", "notification_id" to id, "job_id" to job,
        "job_number" to "J-$job", "customer_name" to "Acme",
    )

    private fun push(extras: Map<String, String>) {
        // The push arrives as the cloud-messaging RECEIVE broadcast limited to this package, so
        // only the app's own receiver handles it.
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        app.sendBroadcast(intent)
        HostSupport.settle()
    }

    /**
     * Notifications are looked up with no tag, under the id's hash code with the sign bit cleared,
     * so the id is never negative.
     */
    private fun shown(id: String): Notification? = shadowOf(nm).getNotification(null, id.hashCode() and Int.MAX_VALUE)

    /**
     * single() also asserts that exactly one work entry exists under the notification's unique
     * name.
     */
    private fun work(id: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("job_alert_missed_$id").get().single().state

    private fun call(activity: FlutterActivity, channel: String, method: String, args: Any? = null): Any? {
        var reply: Any? = "none"
        activity.flutterEngine.dartExecutor.sendFromDart(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Only a synchronous answer is captured. A reply given later leaves "none" here.
        return reply
    }

    private fun toDart(activity: FlutterActivity): MutableList<MethodCall> {
        val calls = mutableListOf<MethodCall>()
        // Every method call the app sends to Dart, on any channel, is collected in the order sent.
        activity.flutterEngine.dartExecutor.dartHandler = DartExecutor.DartHandler { _, message, _ -> calls += message as MethodCall }
        return calls
    }

    /**
     * Builds the full-screen alert activity with the payload as JSON and a ring end time of 123,
     * which later shows up in the Dart entrypoint arguments.
     */
    private fun screen(id: String) = Robolectric.buildActivity(
        JobAlertActivity::class.java,
        Intent(app, JobAlertActivity::class.java).putExtra("job_alert_data", JSONObject(alert(id)).toString()).putExtra("job_alert_ends_at", 123L),
    ).setup().get()

    @Test
    fun pushRingsOnceAndSchedulesTheMissedCheck() {
        push(alert("n1"))
        val ring = shown("n1")!!
        assertEquals("pelnetec_job_alert", ring.channelId)
        assertEquals(Notification.CATEGORY_CALL, ring.category)
        // No saved profile: the texts come from the app's English pack.
        assertEquals("New job · J-42", ring.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(listOf("✕ Not now", "✓ Open"), ring.actions.map { it.title.toString() })
        assertTrue(nm.getNotificationChannel("pelnetec_job_alert").sound.toString().endsWith("/raw/job_ring"))
        // The ringing map in preferences is keyed by notification id and holds the job id.
        assertEquals("42", JSONObject(prefs.getString("ringing", null)!!).getJSONObject("n1").getString("jobId"))
        assertEquals(WorkInfo.State.ENQUEUED, work("n1"))
        // The same alert pushed again is dropped by its claim.
        nm.cancelAll()
        push(alert("n1"))
        assertNull(shown("n1"))
    }

    @Test
    fun lateOrBlockedAlertsPostAPlainNotification() {
        // A sent_at well in the past makes the alert late, so it goes to the plain
        // pelnetec_notifications channel instead of ringing.
        push(alert("late") + ("sent_at" to "2020-01-01T00:00:00Z") + ("title" to "Late job"))
        assertEquals("pelnetec_notifications", shown("late")!!.channelId)
        // Registers the alert channel with IMPORTANCE_NONE, so the next ring counts as blocked and
        // falls back to the plain channel as well.
        nm.createNotificationChannel(NotificationChannel("pelnetec_job_alert", "x", NotificationManager.IMPORTANCE_NONE))
        push(alert("blocked"))
        assertEquals("pelnetec_notifications", shown("blocked")!!.channelId)
    }

    @Test
    fun ringTurnsIntoOneMissedNoticeAfterTenSeconds() {
        push(alert("n1"))
        // Advancing the main looper's clock ten seconds runs the ring timeout, which replaces the
        // ringing notification under the same id with a missed notice.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        HostSupport.settle()
        val missed = shown("n1")!!
        assertEquals("pelnetec_notifications", missed.channelId)
        assertEquals("Missed: new job J-42", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // The missed work ran too, found the alert handled and posted nothing more. WorkManager
        // marks it done through threads settle doesn't see: wait a while for that.
        val until = System.currentTimeMillis() + 10_000
        // Polls up to ten seconds of wall time, settling on each pass, until the work is
        // SUCCEEDED, FAILED or CANCELLED.
        while (!work("n1").isFinished && System.currentTimeMillis() < until) { HostSupport.settle(); Thread.sleep(20) }
        assertEquals(WorkInfo.State.SUCCEEDED, work("n1"))
        // assertSame proves the notification object is unchanged, so the worker posted nothing
        // new.
        assertSame(missed, shown("n1"))
    }

    @Test
    fun notNowAndDismissedBroadcastsEndTheAlert() {
        push(alert("n1"))
        val screen = screen("n1")
        // Not now carries the same payload as the push. It must clear the notification, cancel the
        // missed-check work and finish the open alert screen.
        app.sendBroadcast(Intent("com.pelnetec.pelnetec_mobile.JOB_ALERT_NOT_NOW").setPackage(app.packageName)
            .putExtra("job_alert_data", JSONObject(alert("n1")).toString()))
        HostSupport.settle()
        assertNull(shown("n1"))
        assertEquals(WorkInfo.State.CANCELLED, work("n1"))
        assertTrue(screen.isFinishing)
        push(alert("n2"))
        // Dismissing n2's notification likewise cancels its work and records n2 under handled in
        // preferences.
        app.sendBroadcast(Intent("com.pelnetec.pelnetec_mobile.JOB_ALERT_DISMISSED").setPackage(app.packageName)
            .putExtra("job_alert_data", JSONObject(alert("n2")).toString()))
        HostSupport.settle()
        assertEquals(WorkInfo.State.CANCELLED, work("n2"))
        assertTrue(JSONObject(prefs.getString("handled", null)!!).has("n2"))
    }

    @Test
    fun alertScreenOpensThroughTheKeyguardIntoMainActivity() {
        val screen = screen("n1")
        val executor = screen.flutterEngine.dartExecutor
        assertEquals("jobAlertMain", executor.entrypointFunctionName)
        // The ring end time from the intent reaches Dart as ringEndsAt inside the first entrypoint
        // argument, a JSON string.
        assertEquals(123L, JSONObject(executor.entrypointArgs[0]).getLong("ringEndsAt"))
        val calls = toDart(screen)
        val channel = "com.pelnetec.pelnetec_mobile/job_alert_screen"
        // activity_ready makes the screen send the alert payload to Dart as an alert call whose
        // data holds the notification id.
        call(screen, channel, "activity_ready", mapOf("notification_id" to "n1"))
        assertEquals("n1", JSONObject(calls.single { it.method == "alert" }.arguments as String).getJSONObject("data").getString("notification_id"))
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        // Staying locked cancels the unlock: Dart is told the screen is released.
        call(screen, channel, "open", mapOf("notification_id" to "n1"))
        keyguard.setKeyguardLocked(true)
        assertEquals("released", calls.last().method)
        // A second open, now with the accept action, answers null and leaves the screen open while
        // the keyguard stays locked.
        assertNull(call(screen, channel, "open", mapOf("notification_id" to "n1", "action" to "accept")))
        assertFalse(screen.isFinishing)
        // Unlocking completes the pending dismissal. The screen then starts an activity with the
        // JOB_ALERT action and the chosen action, and finishes.
        keyguard.setKeyguardLocked(false)
        val started = shadowOf(screen).nextStartedActivity
        assertEquals("com.pelnetec.pelnetec_mobile.JOB_ALERT", started.action)
        assertEquals("accept", started.getStringExtra("job_alert_action"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun mainActivityPassesTheAlertChoiceToDart() {
        val payload = TrackingStorageHelper.jobAlertFromMap(alert("n1"))!!
        val controller = Robolectric.buildActivity(MainActivity::class.java, AlertResources.buildMainActivityIntent(app, payload, JobAlertAction.OPEN)).setup()
        val main = controller.get()
        val channel = "com.pelnetec.pelnetec_mobile/job_alert"
        // takeLaunchJobAlert hands over the launching alert only once, so the second call answers
        // null.
        assertEquals("open", (call(main, channel, "takeLaunchJobAlert") as Map<*, *>)["job_alert_action"])
        assertNull(call(main, channel, "takeLaunchJobAlert"))
        val calls = toDart(main)
        // An alert that arrives while the activity exists comes through onNewIntent. It is pushed
        // to Dart as a jobAlert call instead of waiting to be taken.
        controller.newIntent(AlertResources.buildMainActivityIntent(app, payload, JobAlertAction.DECLINE))
        val args = calls.single { it.method == "jobAlert" }.arguments as Map<*, *>
        assertEquals("decline", args["job_alert_action"])
        assertEquals("n1", JSONObject(args["job_alert_data"] as String).getString("notification_id"))
    }

    @Test
    fun settingsChannelOpensScreensReportsStatusAndDismissesAJobsAlerts() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val channel = "com.pelnetec.pelnetec_mobile/notification_settings"
        assertEquals(true, call(main, channel, "openSettings", mapOf("feature" to "notifications")))
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(main).nextStartedActivity.action)
        assertEquals(true, (call(main, channel, "getStatus") as Map<*, *>)["alertChannel"])
        call(main, channel, "saveProfile", mapOf("profile" to "{\"appName\":\"Pelne\"}"))
        assertEquals("{\"appName\":\"Pelne\"}", prefs.getString("profile", null))
        // Two alerts are pushed for job 42 and one for job 7. Dismissing job 42 must clear only
        // the first two.
        push(alert("a", "42"))
        push(alert("b", "42"))
        push(alert("c", "7"))
        call(main, channel, "dismissRingingAlerts", mapOf("jobId" to "42"))
        assertNull(shown("a"))
        assertNull(shown("b"))
        assertNotNull(shown("c"))
    }

    @Test
    fun alertScreenRingsForTenSecondsAndClosesAfterTwelve() {
        val screen = screen("n1")
        // Opening the screen starts the ring sound and vibration. After ten seconds on the main
        // looper the vibration is stopped but the screen stays, and two seconds later it finishes.
        assertTrue(JobAlertPlayer.player!!.isPlaying)
        assertNotNull(JobAlertPlayer.vibrator)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertNull(JobAlertPlayer.vibrator)
        assertFalse(screen.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun textsComeFromTheStringPackInTheProfileLanguage() {
        // The app's English pack names the channel.
        AlertResources.ringAlert(app, TrackingStorageHelper.jobAlertFromMap(alert("n0"))!!, System.currentTimeMillis())
        assertEquals("New job alerts", nm.getNotificationChannel("pelnetec_job_alert").name)
        val apk = File(app.cacheDir, "pack.zip")
        // A zip laid out like an APK holding Flutter translation assets: an English pack, and a
        // Romanian one without channelName, notNow or openJob.
        ZipOutputStream(apk.outputStream()).use { zip ->
            mapOf(
                "en" to """{"channelName":"Job alerts","newJob":"New job","notNow":"Not now","openJob":"Open job"}""",
                "ro" to """{"newJob":"Lucrare nouă","newJobs.few":"{} lucrări","newJobs.other":"{} de lucrări"}""",
            ).forEach { (lang, json) ->
                zip.putNextEntry(ZipEntry("assets/flutter_assets/assets/translations/$lang.json"))
                zip.write(json.toByteArray())
            }
        }
        // AssetManager's constructor and addAssetPath are hidden platform API, so both are reached
        // by reflection to load the zip as an asset source.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val withPack = object : ContextWrapper(app) {
            override fun getAssets() = assets
        }
        // The profile picks Romanian and overrides notNow. The channel name and openJob, missing
        // from the Romanian pack, come from the English one, which gives the texts asserted below.
        prefs.edit().putString("profile", """{"language":"ro","strings":{"notNow":"Mai târziu"}}""").commit()
        AlertResources.ringAlert(withPack, TrackingStorageHelper.jobAlertFromMap(alert("n1"))!!, System.currentTimeMillis())
        val ring = shown("n1")!!
        assertEquals("Job alerts", nm.getNotificationChannel("pelnetec_job_alert").name)
        assertEquals("Lucrare nouă · J-42", ring.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(listOf("✕ Mai târziu", "✓ Open job"), ring.actions.map { it.title.toString() })
        // Romanian: 101 takes the "other" form.
        val many = TrackingStorageHelper.jobAlertFromMap(mapOf("notification_id" to "m", "job_count" to "101"))!!
        AlertResources.ringAlert(withPack, many, System.currentTimeMillis())
        assertEquals("101 de lucrări", shown("m")!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }
}
