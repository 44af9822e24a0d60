package com.pelnetec.pelnetec_mobile

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.app.AlarmManager
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import app.jobalert.JobAlertPlayer
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import java.io.File
import java.time.Duration
import java.util.Base64

/**
 * The start: boots the app under Robolectric as a phone would, launches the launcher activity
 * from the manifest, then plays the host script named by -Dhost.script, one event a line, and
 * prints what comes back. Run through `mvn -q -Pstart -Dscript=FILE process-test-classes`.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FullScreenAllowed::class])
class AppHost {

    private val app: Context = RuntimeEnvironment.getApplication()

    private val vars = HashMap<String, String>()

    /** The activities open now, the top last, and the services running, by class. */
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val services = LinkedHashMap<String, ServiceController<out Service>>()

    /** The request codes of the open activities that were started for a result; the toasts shown. */
    private val requestCodes = HashMap<Activity, Int>()
    private var toasts = 0

    @Test
    fun start() {
        HostSupport.boot(app)
        // The phone's user has allowed location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        // The phone counts its boots (queued points age on the elapsed clock of this boot).
        android.provider.Settings.Global.putInt(app.contentResolver, "boot_count", 1)
        HostSupport.camera(app)
        // Alarms go off when the clock reaches them.
        ShadowAlarmManager.setAutoSchedule(true)
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // Later lines may use $TODAY, the device's local date (a duty day).
        vars["TODAY"] = java.time.LocalDate.now().toString()
        val script = System.getProperty("host.script")?.takeIf { it.isNotEmpty() } ?: return
        File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val expanded = vars.entries.fold(line) { text, (name, value) -> text.replace("$$name", value) }
            println("> $expanded")
            play(expanded.split(Regex("\\s+"), limit = 4))
            system()
        }
    }

    /** Opens the activity the intent names, on top; a Flutter activity's messages to Dart print. */
    private fun open(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent)
        activities += controller
        val activity = controller.setup().get()
        println("opened activity ${type.name} ${intent.action}")
        if (activity is FlutterActivity) {
            val executor = activity.flutterEngine.dartExecutor
            executor.dartHandler = io.flutter.embedding.engine.dart.DartExecutor.DartHandler { channel, message, _ ->
                val call = message as MethodCall
                println("to dart $channel ${call.method} ${show(call.arguments)}")
            }
            println("channels ${executor.channels().joinToString(" ")}")
        }
    }

    private fun top(): Activity = activities.last().get()

    private fun play(words: List<String>) {
        when (words[0]) {
            // call CHANNEL METHOD [JSON]: a Dart call on a method channel of the topmost activity that has it.
            "call", "listen", "cancel" -> {
                val (channel, method, json) = if (words[0] == "call") {
                    Triple(words[1], words[2], words.getOrNull(3))
                } else {
                    Triple(words[1], words[0], words.drop(2).joinToString(" ").ifEmpty { null })
                }
                val engine = activities.reversed().map { it.get() }.filterIsInstance<FlutterActivity>()
                    .map { it.flutterEngine }.firstOrNull { channel in it.dartExecutor.channels() } ?: (activities.first().get() as FlutterActivity).flutterEngine
                var replied = false
                engine.dartExecutor.sendFromDart(channel, MethodCall(method, json?.let { value(JSONTokener(it).nextValue()) }), object : MethodChannel.Result {
                    override fun success(result: Any?) = println("reply $method success ${show(result)}").also { replied = true }
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        println("reply $method error $errorCode $errorMessage ${show(errorDetails)}").also { replied = true }
                    override fun notImplemented() = println("reply $method notImplemented").also { replied = true }
                })
                // A reply may come from another thread, through the main looper: wait for it a while.
                val until = System.nanoTime() + 10_000_000_000L
                while (!replied && words[0] == "call" && System.nanoTime() < until) {
                    system()
                    Thread.sleep(20)
                }
            }
            // broadcast ACTION [JSON extras]: a broadcast to the app's manifest receivers (an array of numbers is an int array).
            "broadcast" -> {
                val intent = Intent(words[1]).setPackage(app.packageName)
                words.drop(2).joinToString(" ").takeIf { it.isNotEmpty() }?.let { extras ->
                    val json = JSONObject(extras)
                    json.keys().forEach { key ->
                        when (val extra = json.get(key)) {
                            is JSONArray -> intent.putExtra(key, IntArray(extra.length()) { extra.getInt(it) })
                            else -> intent.putExtra(key, extra.toString())
                        }
                    }
                }
                app.sendBroadcast(intent)
            }
            // server session TENANT EMPLOYEE / server attendance TENANT EMPLOYEE: the backend issues
            // tokens ($API $ACCESS $REFRESH) or opens an attendance record ($RECORD) for the script.
            "server" -> {
                val backend = HostSupport.backend()
                val url = backend.url()
                vars["API"] = url
                when (words[1]) {
                    "session" -> backend.issueSession(words[2], words[3]).let {
                        vars["ACCESS"] = it.accessToken
                        vars["REFRESH"] = it.refreshToken
                    }
                    "attendance" -> vars["RECORD"] = backend.openAttendance(words[2], words[3])
                    "stop" -> backend.stop()
                    // server close RECORD: the attendance record is closed at the server.
                    "close" -> backend.closeAttendance(words[2])
                    // server fail PATH STATUS BODY: the next request to PATH gets STATUS and BODY.
                    "fail" -> words[3].split(" ", limit = 2).let { (status, body) -> backend.failNext(words[2], 1, status.toInt(), body, null) }
                    // server received: the requests the backend answered, the points and check-outs it holds.
                    "received" -> {
                        backend.requests().forEach { println("request $it") }
                        backend.points().groupBy { it.optString("attendanceRecordId") }.forEach { (record, points) -> println("points $record ${points.size}") }
                        backend.checkOuts().forEach { println("check-out ${it.optString("attendanceRecordId")} alreadyClosed=${it.optBoolean("alreadyClosed")}") }
                    }
                }
                println("server $url ${words.drop(1).joinToString(" ")}")
            }
            // location LAT LNG [ACCURACY [SPEED]]: a fix from the device's GPS.
            "location" -> {
                val more = words.getOrNull(3)?.split(" ")
                HostSupport.gpsFix(app, words[1].toDouble(), words[2].toDouble(), more?.get(0)?.toFloat() ?: 5f, more?.getOrNull(1)?.toFloat())
            }
            // advance MS: the clock moves on; due work on the main looper, WorkManager's due work and alarms run.
            "advance" -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(words[1].toLong()))
                HostSupport.settle()
            }
            // wait MS: real time passes (replies and work on other threads), the main looper runs.
            "wait" -> {
                val until = System.nanoTime() + words[1].toLong() * 1_000_000
                while (System.nanoTime() < until) {
                    HostSupport.settle()
                    Thread.sleep(20)
                }
            }
            // notifications: what is posted now.
            "notifications" -> app.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach {
                val extras = it.notification.extras
                println("notification ${it.id} ${it.notification.channelId} ${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")}" +
                    " | actions ${it.notification.actions?.joinToString(",") { action -> action.title } ?: "-"}" + if (it.notification.fullScreenIntent != null) " | full screen" else "")
            }
            // tap ID [N|full]: the user taps a posted notification or its action N (from 0), or it opens full screen.
            "tap" -> {
                val notification = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.first { it.id == words[1].toInt() }.notification
                when (val what = words.getOrNull(2)) {
                    null -> notification.contentIntent
                    "full" -> notification.fullScreenIntent
                    else -> notification.actions[what.toInt()].actionIntent
                }.send()
            }
            // result REQUEST CODE: the screen the top activity opened for a result closes with CODE (-1 ok, 0 canceled).
            "result" -> shadowOf(top()).callOnActivityResult(words[1].toInt(), words[2].toInt(), null)
            // permission grant|deny: the user answers the top activity's last permission request.
            "permission" -> {
                val request = shadowOf(top()).lastRequestedPermission
                val granted = words[1] == "grant"
                if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
                else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*request.requestedPermissions)
                val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                // Through the activity's dispatch, as on the phone, so that the activity may ask again.
                val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
                org.robolectric.util.ReflectionHelpers.callInstanceMethod<Unit>(Activity::class.java, top(), "dispatchRequestPermissionsResult",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, request.requestCode), org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent::class.java, answer))
            }
            // kill: the system stops every running service (as a battery saver would).
            "kill" -> services.values.toList().forEach { stopService(it, "killed") }
            // work: WorkManager's work, each with its tags, state and runs.
            "work" -> WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(*WorkInfo.State.values())).get().forEach {
                println("work ${it.tags.sorted().joinToString(",")} ${it.state} runs=${it.runAttemptCount}")
            }
            // alarms: the alarms set now.
            "alarms" -> shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach {
                println("alarm type=${it.type} at=${it.triggerAtMs} ${it.operation?.let { shadowOf(it).savedIntent.action }}")
            }
            // ring: whether the alert's ring sound plays and the phone vibrates now.
            "ring" -> println("ring sound ${if (JobAlertPlayer.player?.isPlaying == true) "on" else "off"} vibration ${if (shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating) "on" else "off"}")
            // lock on|off: the phone's screen lock is on, or the user unlocks it (an asked unlock succeeds; on again cancels it).
            "lock" -> shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(words[1] == "on")
            // setting location on|off / setting rotation N: the user turns the location switch or the screen (N quarter turns).
            "setting" -> if (words[1] == "rotation") shadowOf(top().windowManager.defaultDisplay).setRotation(words[2].toInt())
                else shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(words[2] == "on")
            // files DIR: prints each file the app keeps under DIR of its data directory, with its text.
            "files" -> File(app.dataDir, words[1]).walk().filter { it.isFile }.forEach { println("file ${it.relativeTo(app.dataDir)} ${it.readText()}") }
            // light LUX: the light sensor reads LUX lux.
            "light" -> app.getSystemService(android.hardware.SensorManager::class.java)!!.let { sensors ->
                shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(android.hardware.Sensor.TYPE_LIGHT)!!).setValues(floatArrayOf(words[1].toFloat())).build())
            }
            // back: the user presses back on the top screen.
            "back" -> @Suppress("DEPRECATION") top().onBackPressed()
            else -> println("unknown event ${words[0]}")
        }
    }

    /**
     * What the phone does between events: the network is up; the activities the app started open
     * (an open one of the same class gets the new intent; screens outside the app print); the
     * services it started run and those stopped end; finished activities close.
     */
    private fun system() {
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        do {
            HostSupport.networkUp(app)
            HostSupport.settle()
            var acted = false
            if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) {
                toasts = org.robolectric.shadows.ShadowToast.shownToastCount()
                println("toast ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
            }
            generateSequence<Intent> { shadow.nextStartedActivity }.forEach { intent ->
                acted = true
                // The phone keeps the starts for a result in step with the starts; a new task returns none.
                val requestCode = shadowOf(top()).nextStartedActivityForResult?.requestCode?.takeIf { intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK == 0 } ?: -1
                val running = activities.firstOrNull { it.get().javaClass.name == intent.component?.className }
                when {
                    intent.component?.packageName != app.packageName -> println("activity ${intent.action} ${intent.data ?: ""} ${show(intent.extras)}")
                    running != null -> {
                        activities.remove(running)
                        activities += running
                        running.newIntent(intent)
                        println("new intent ${intent.component!!.className} ${intent.action} ${show(intent.extras)}")
                    }
                    else -> {
                        open(intent)
                        if (requestCode >= 0) requestCodes[top()] = requestCode
                    }
                }
            }
            generateSequence<Intent> { shadow.nextStartedService }.forEach { intent ->
                acted = true
                val name = intent.component!!.className
                val running = services[name]
                if (running != null) {
                    running.withIntent(intent).startCommand(0, 2)
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val type = Class.forName(name) as Class<Service>
                    services[name] = Robolectric.buildService(type, intent).create().startCommand(0, 1)
                }
                println("ran service $name ${intent.action}")
            }
            generateSequence<Intent> { shadow.nextStoppedService }.forEach { intent ->
                services[intent.component?.className]?.let { stopService(it, "stopped").also { acted = true } }
            }
            services.values.filter { shadowOf(it.get()).isStoppedBySelf }.forEach { stopService(it, "stopped").also { acted = true } }
            activities.filter { it.get().isFinishing }.forEach {
                activities.remove(it)
                it.pause().stop().destroy()
                println("finished activity ${it.get().javaClass.name}")
                // Its result goes back to the activity below, which asked for it, and that one resumes.
                requestCodes.remove(it.get())?.let { code ->
                    val finished = shadowOf(it.get())
                    println("result $code ${finished.resultCode} to ${top().javaClass.name}")
                    shadowOf(top()).callOnActivityResult(code, finished.resultCode, finished.resultIntent)
                    activities.last().pause().resume()
                }
                acted = true
            }
        } while (acted)
    }

    private fun stopService(controller: ServiceController<out Service>, how: String) {
        services.values.remove(controller)
        controller.destroy()
        println("$how service ${controller.get().javaClass.name}")
    }

    private fun value(json: Any?): Any? = when (json) {
        JSONObject.NULL -> null
        is JSONObject -> json.keys().asSequence().associateWith { value(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { value(json.get(it)) }
        // "base64:..." is a byte array.
        is String -> if (json.startsWith("base64:")) Base64.getDecoder().decode(json.removePrefix("base64:")) else json
        else -> json
    }

    private fun show(value: Any?): String = when (value) {
        is Map<*, *> -> JSONObject(value).toString()
        is List<*> -> JSONArray(value).toString()
        is ByteArray -> "bytes(${value.size})"
        is Intent -> "${value.action} ${show(value.extras)}"
        is Bundle -> value.keySet().joinToString(" ") { "$it=${show(value.get(it))}" }
        else -> value.toString()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
