package com.pelnetec.pelnetec_mobile

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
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
import java.io.File
import java.time.Duration

/**
 * The start: boots the app under Robolectric as a phone would, launches the launcher activity
 * from the manifest, then plays the host script named by -Dhost.script, one event a line, and
 * prints what comes back. Run through `mvn -q -Pstart -Dscript=FILE process-test-classes`.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {

    private val app: Context = RuntimeEnvironment.getApplication()

    private val vars = HashMap<String, String>()

    @Test
    fun start() {
        HostSupport.boot(app)
        // The phone's user has allowed location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        )
        val main = launch()
        val script = System.getProperty("host.script")?.takeIf { it.isNotEmpty() } ?: return
        File(script).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val expanded = vars.entries.fold(line) { text, (name, value) -> text.replace("$$name", value) }
            println("> $expanded")
            play(main, expanded.split(Regex("\\s+"), limit = 4))
            HostSupport.settle()
        }
    }

    private fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        println("launched ${type.name}")
        if (activity is FlutterActivity) {
            val executor = activity.flutterEngine.dartExecutor
            executor.dartHandler = io.flutter.embedding.engine.dart.DartExecutor.DartHandler { channel, message, _ ->
                val call = message as MethodCall
                println("to dart $channel ${call.method} ${show(call.arguments)}")
            }
            println("channels ${executor.channels().joinToString(" ")}")
        }
        return activity
    }

    private fun play(main: Activity, words: List<String>) {
        when (words[0]) {
            // call CHANNEL METHOD [JSON]: a Dart call on a method channel of the launched activity.
            "call", "listen", "cancel" -> {
                val (channel, method, json) = if (words[0] == "call") {
                    Triple(words[1], words[2], words.getOrNull(3))
                } else {
                    Triple(words[1], words[0], words.drop(2).joinToString(" ").ifEmpty { null })
                }
                var replied = false
                (main as FlutterActivity).flutterEngine.dartExecutor.sendFromDart(channel, MethodCall(method, json?.let { value(JSONTokener(it).nextValue()) }), object : MethodChannel.Result {
                    override fun success(result: Any?) = println("reply $method success ${show(result)}").also { replied = true }
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        println("reply $method error $errorCode $errorMessage ${show(errorDetails)}").also { replied = true }
                    override fun notImplemented() = println("reply $method notImplemented").also { replied = true }
                })
                // A reply may come from another thread, through the main looper: wait for it a while.
                val until = System.nanoTime() + 10_000_000_000L
                while (!replied && words[0] == "call" && System.nanoTime() < until) {
                    HostSupport.settle()
                    runServices()
                    Thread.sleep(20)
                }
            }
            // broadcast ACTION [JSON extras]: a broadcast to the app's manifest receivers.
            "broadcast" -> {
                val intent = Intent(words[1]).setPackage(app.packageName)
                words.drop(2).joinToString(" ").takeIf { it.isNotEmpty() }?.let { extras ->
                    val json = JSONObject(extras)
                    json.keys().forEach { intent.putExtra(it, json.get(it).toString()) }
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
                }
                println("server $url ${words.drop(1).joinToString(" ")}")
            }
            // location LAT LNG [ACCURACY]: a fix from the device's GPS.
            "location" -> {
                val fix = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
                    latitude = words[1].toDouble()
                    longitude = words[2].toDouble()
                    accuracy = words.getOrNull(3)?.toFloat() ?: 5f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
                }
                shadowOf(app.getSystemService(android.location.LocationManager::class.java)).simulateLocation(fix)
            }
            // advance MS: the clock moves on and due work on the main looper runs.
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
            // services: the system runs the services the app asked to start.
            "services" -> runServices()
            // notifications: what is posted now.
            "notifications" -> app.getSystemService(NotificationManager::class.java)!!.activeNotifications.forEach {
                val extras = it.notification.extras
                println("notification ${it.id} ${it.notification.channelId} ${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")}")
            }
            // started: the activities and services the app started since the last look.
            "started" -> {
                val shadow = shadowOf(RuntimeEnvironment.getApplication())
                generateSequence<Intent> { shadow.nextStartedActivity }.forEach { println("activity ${it.component?.className} ${it.action}") }
                generateSequence<Intent> { shadow.nextStartedService }.forEach { println("service ${it.component?.className} ${it.action}") }
            }
            else -> println("unknown event ${words[0]}")
        }
    }

    private fun runServices() {
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence<Intent> { shadow.nextStartedService }.forEach { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<android.app.Service>
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
            println("ran service ${type.name} ${intent.action}")
        }
    }

    private fun value(json: Any?): Any? = when (json) {
        JSONObject.NULL -> null
        is JSONObject -> json.keys().asSequence().associateWith { value(json.get(it)) }
        is JSONArray -> (0 until json.length()).map { value(json.get(it)) }
        else -> json
    }

    private fun show(value: Any?): String = when (value) {
        is Map<*, *> -> JSONObject(value).toString()
        is List<*> -> JSONArray(value).toString()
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
