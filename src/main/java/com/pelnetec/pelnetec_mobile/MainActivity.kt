/*
 * Connects the Flutter engine to native code through method channels for tracking, the barcode
 * scanner, in-app updates, image compression, selfie capture, job alerts and notification
 * settings. Tracking methods share one channel: its handler looks the method name up in
 * trackingCalls, which the register functions fill, and unknown names get notImplemented. Calls
 * whose store work blocks start a daemon thread and reply later through the bridge's main handler.
 * onActivityResult and onRequestPermissionsResult fan each result out to the selfie reply, the
 * plugin listeners, the camera permission waiter and the location settings resolver. A job alert
 * that launched the activity is held until Dart takes it once.
 */
package com.pelnetec.pelnetec_mobile

import app.tracking.Credentials
import app.tracking.OperationTicket
import app.tracking.PendingCheckout
import app.tracking.SignOutTicket
import app.tracking.TrackingPolicyStore
import app.tracking.TrackingStoreUnavailableException
import app.tracking.TrackingTask
import app.tracking.TrackingUploadTask
import app.tracking.storage.TrackingStorageHelper
import connect.DispatchTask
import java.util.concurrent.atomic.AtomicBoolean
import app.tracking.StartTrackingTask
import kotlin.jvm.internal.Ref
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.jobalert.AlertResources
import app.jobalert.NotificationSettingsHelper
import app.scanner.MobileScanner
import app.scanner.PermissionRequestListener
import app.scanner.PermissionRequestState
import app.scanner.ScannerEventStreamHandler
import app.tasks2.TaskRunner
import app.tracking.NativeCredentials
import app.tracking.SecureStorageAccess
import app.tracking.CaptureSettingsProvider
import app.tracking.LocationReadiness
import app.tracking.LocationSettingsResolver
import app.tracking.SurvivalListener
import app.tracking.TrackingBridge
import app.tracking.TrackingCallback2
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.Executors
import plugin.callbacks.AttachedActivityProvider
import plugin.callbacks.UpdateResultListener
import java.lang.ref.WeakReference

class MainActivity : FlutterActivity() {

    /**
     * Created on first use and shared by every handler below, so each one works against the same
     * bridge, stores and main handler.
     */
    internal val trackingBridge by lazy { TrackingBridge(this) }

    // The Dart methods of the tracking channel, by name; each area registers its own.
    private val trackingCalls = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    /**
     * Stays null until setUpJobAlertChannel runs; while it is null, onNewIntent's push of an alert
     * is skipped.
     */
    private var jobAlertChannel: MethodChannel? = null
    /**
     * Filled in onCreate from the launch intent and handed out at most once by takeLaunchJobAlert,
     * which clears it.
     */
    private var launchJobAlert: Map<String, String?>? = null

    // The scanner's camera permission request; its listener waits here for the system's answer.
    private val cameraPermission = PermissionRequestState()

    /**
     * Filled through the ActivityPluginBinding built in setupInAppUpdate; onActivityResult passes
     * every result to each listener, whatever its request code.
     */
    private val activityResultListeners = ArrayList<PluginRegistry.ActivityResultListener>()

    /**
     * Kept so onResume can forward to the update listener.
     */
    private var inAppUpdate: UpdateResultListener? = null

    /**
     * Only one pending selfie reply is held: a new captureSelfie replaces it, and onActivityResult
     * answers and clears it.
     */
    private var selfieResult: MethodChannel.Result? = null
    // Opens the location settings screen or permission request a capture step needs (9140/9141).
    private val settingsResolver by lazy { LocationSettingsResolver(this) }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Lookups happen when a call arrives, so the handlers registered below are found. A name
        // with no entry gets notImplemented, because the ?. chain is null only when the map has no
        // handler.
        MethodChannel(messenger, "com.pelnetec.pelnetec_mobile/tracking").setMethodCallHandler { call, result ->
            trackingCalls[call.method]?.invoke(call, result) ?: result.notImplemented()
        }
        // Besides adding its handlers, this posts the storage maintenance pass to the
        // coordinator's executor, so that pass is queued as soon as the engine is configured.
        registerShiftCalls()
        registerStartCalls()
        setupScanner(messenger)
        registerDeviceInfoCalls()
        setupInAppUpdate(messenger)
        setupImageCompress(messenger)
        setupSelfieCapture(messenger)
        setUpJobAlertChannel(flutterEngine)
        setUpNotificationSettingsChannel(flutterEngine)
        registerStorageCalls()
        registerSurvivalCalls()
    }

    /**
     * The scanner: events (orientation, barcodes, torch) go to Dart on the event channel; "start"
     * reports the orientation from then on and opens the camera, "stop" ends both, "toggleTorch"
     * switches the torch, "request" asks for the camera permission.
     */
    private fun setupScanner(messenger: BinaryMessenger) {
        val events = ScannerEventStreamHandler(messenger)
        val scanner = MobileScanner(this)
        MethodChannel(messenger, "dev.steenbakker.mobile_scanner/scanner/method").setMethodCallHandler { call, result ->
            when (call.method) {
                "request" -> PermissionRequestListener.request(this, cameraPermission, result)
                "start" -> {
                    // The torch argument is passed as it arrived, untyped; the scanner answers
                    // result itself.
                    scanner.startCamera(events, call.argument<Any>("torch"), result)
                }
                "toggleTorch" -> {
                    scanner.toggleTorch()
                    result.success(null)
                }
                "stop" -> {
                    scanner.stop()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    // The device details Dart sends with its requests, read off the main thread (TaskRunner kind 13).
    private fun registerDeviceInfoCalls() {
        // Each call starts its own daemon thread, and the runner answers result.
        trackingCalls["getDeviceInfo"] = { _, result ->
            NativeCredentials.startDaemonThread("kf-device-info", TaskRunner(13, trackingBridge, result)::run)
        }
    }

    // The in-app update plugin: checkForUpdate answers with the update info map.
    private fun setupInAppUpdate(messenger: BinaryMessenger) {
        // Only the activity and the registration of result listeners are supplied; registered
        // listeners end up in activityResultListeners.
        val binding = object : ActivityPluginBinding {
            override fun getActivity() = this@MainActivity

            override fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
                activityResultListeners.add(listener)
            }
        }
        // Also stored in inAppUpdate, so onResume reaches the same listener that checkForUpdate
        // uses.
        val update = UpdateResultListener(AttachedActivityProvider(binding)).also { inAppUpdate = it }
        MethodChannel(messenger, "de.ffuf.in_app_update/methods").setMethodCallHandler { call, result ->
            if (call.method == "checkForUpdate") update.checkForUpdate(result) else result.notImplemented()
        }
    }

    // The image compression plugin: compressWithList compresses on a worker thread (TaskRunner kind 2).
    private fun setupImageCompress(messenger: BinaryMessenger) {
        // One worker thread per engine configuration: compressions run one at a time, in the order
        // they arrive.
        val executor = Executors.newSingleThreadExecutor()
        MethodChannel(messenger, "flutter_image_compress").setMethodCallHandler { call, result ->
            if (call.method == "compressWithList") {
                executor.execute(TaskRunner(2, C2.c_2(call, result), applicationContext))
            } else {
                result.notImplemented()
            }
        }
    }

    // The selfie screen: the reply tells whether a selfie was taken.
    private fun setupSelfieCapture(messenger: BinaryMessenger) {
        MethodChannel(messenger, "com.pelnetec.pelnetec_mobile/selfie").setMethodCallHandler { call, result ->
            if (call.method == "captureSelfie") {
                selfieResult = result
                // The reply waits in selfieResult until onActivityResult sees SELFIE_REQUEST.
                startActivityForResult(Intent(this, SelfieCaptureActivity::class.java), SELFIE_REQUEST)
            } else {
                result.notImplemented()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        inAppUpdate?.onResume()
    }

    // Device survival state, the settings step it names, and the duty-day measurement report.
    private fun registerSurvivalCalls() {
        // Collected and answered synchronously on the calling thread.
        trackingCalls["getDeviceState"] = { _, result -> result.success(trackingBridge.collectDeviceState()) }
        // The resolver holds the activity only weakly. The step is taken from the "requirement"
        // argument, else the snapshot's required step, else "locationAccuracy"; a null readiness
        // is answered as null instead of a map.
        trackingCalls["openSurvivalSettings"] = { call, result ->
            settingsResolver.activityRef = WeakReference(this)
            val snapshot = CaptureSettingsProvider.getInstance(this).snapshot()
            val state = LocationReadiness(snapshot.isReady, snapshot.requiredStep, snapshot.resolutionAvailable, settingsResolver.resolutionInProgress, snapshot.locationAccuracyStatus.wire)
            val onResult = { s: LocationReadiness? ->
                result.success(s?.let { mapOf("ready" to it.ready, "requiredStep" to it.requiredStep, "resolvable" to it.resolvable, "pending" to it.pending, "status" to it.status) })
            }
            TrackingCallback2(settingsResolver, onResult, call.argument<String>("requirement") ?: snapshot.requiredStep ?: "locationAccuracy", 2).invoke(state)
        }
        // The boolean alone separates the summary call (true) from the shareable report (false).
        trackingCalls["getMeasurementSummary"] = { call, result -> trackingBridge.handleMeasurement(call, result, true) }
        trackingCalls["shareMeasurementReport"] = { call, result -> trackingBridge.handleMeasurement(call, result, false) }
    }

    // The settings screen (9140) or permission request (9141) came back: the next resolution may
    // start, and the survival checks that changed are reported for the installed session.
    private fun onSettingsResult(reason: String) {
        // Cleared first, so a new resolution can start even while the survival report below is
        // still running.
        settingsResolver.resolutionInProgress = false
        // A new channel object under the tracking channel's name reaches the same Dart handler as
        // the one made in configureFlutterEngine.
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pelnetec.pelnetec_mobile/tracking")
        val listener = SurvivalListener { r, checks -> channel.invokeMethod("survivalStateReported", mapOf("reason" to r, "checks" to checks)) }
        val session = trackingBridge.sessionStore.readCredentialOrNull("")
        // With no stored session, the reason is still reported, with an empty list of checks, so
        // Dart always hears of the result.
        if (session != null) trackingBridge.reportSurvivalState(session, reason, listener) else listener.onSurvivalReported(reason, emptyList())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RESULT_OK answers true and any other code, a cancel included, answers false; clearing
        // the reply means a later result cannot answer it twice.
        if (requestCode == SELFIE_REQUEST) {
            selfieResult?.success(resultCode == RESULT_OK)
            selfieResult = null
        }
        // Runs for every request code after the selfie check, so plugin listeners see selfie and
        // settings results as well.
        activityResultListeners.forEach { it.onActivityResult(requestCode, resultCode, data) }
        // Runs after the listeners, so the resolver flag is cleared only once they have seen the
        // result.
        if (requestCode == 9140) onSettingsResult("settings_result")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The camera waiter, if any, gets every permission result, not only the scanner's.
        cameraPermission.pendingResult?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Reported after the camera waiter has had the result.
        if (requestCode == 9141) onSettingsResult("permission_result")
    }

    private companion object {
        /**
         * Request code of the selfie screen, checked in onActivityResult before the results are
         * passed on to the other listeners.
         */
        const val SELFIE_REQUEST = 4210
    }

    // The secure key/value store, the stored session and the tracking policy.
    private fun registerStorageCalls() {
        // The third argument is true only for the write call; each call gets a new access object
        // with its own kind number.
        trackingCalls["secureStoreRead"] = { call, result -> TrackingBridge.handleSecureStoreCall(call, result, false, SecureStorageAccess(trackingBridge, 0)) }
        trackingCalls["secureStoreWrite"] = { call, result -> TrackingBridge.handleSecureStoreCall(call, result, true, SecureStorageAccess(trackingBridge, 1)) }
        trackingCalls["secureStoreRemove"] = { call, result -> TrackingBridge.handleSecureStoreCall(call, result, false, SecureStorageAccess(trackingBridge, 2)) }
        trackingCalls["storedSession"] = { call, result ->
            try {
                // Any exception from the store, not only TrackingStoreUnavailableException, is
                // answered as store_unavailable.
                result.success(trackingBridge.credentialStore.storedSnapshot(call.argument<String>("tenantId"), call.argument<String>("employeeId")))
            } catch (error: Exception) {
                result.error("store_unavailable", "The secure store is unavailable.", TrackingBridge.errorDetails(error))
            }
        }
        // The two policy calls differ only in the flag, true for trackingPolicy and false for
        // cachedTrackingPolicy.
        trackingCalls["trackingPolicy"] = { call, result -> trackingBridge.handleTrackingPolicy(call, result, true) }
        trackingCalls["cachedTrackingPolicy"] = { call, result -> trackingBridge.handleTrackingPolicy(call, result, false) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dart is not listening yet at launch, so the launch alert waits until Dart asks for it.
        launchJobAlert = jobAlertArguments(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored as the current intent, so later reads of intent see the newest alert and not the
        // launch one.
        setIntent(intent)
        // An alert that arrives while the app runs is pushed at once; it does not replace
        // launchJobAlert.
        jobAlertArguments(intent)?.let { jobAlertChannel?.invokeMethod("jobAlert", it) }
    }

    // The user's choice on a job alert (notification action or alert screen) goes on to Dart:
    // pushed as "jobAlert" while running, taken once with "takeLaunchJobAlert" after a launch.
    private fun setUpJobAlertChannel(flutterEngine: FlutterEngine) {
        jobAlertChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "com.pelnetec.pelnetec_mobile/job_alert").apply {
            setMethodCallHandler { call, result ->
                if (call.method != "takeLaunchJobAlert") return@setMethodCallHandler result.notImplemented()
                result.success(launchJobAlert)
                // Cleared after answering, so a second take gets null; for example, a launch alert
                // followed by two calls yields the map and then null.
                launchJobAlert = null
            }
        }
    }

    private fun jobAlertArguments(intent: Intent?): Map<String, String?>? {
        // Any other action, or a null intent, gives null, so ordinary launches leave no pending
        // alert; either extra may itself be null.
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
                    // apply() writes asynchronously, so success is answered before the profile
                    // reaches disk.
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

    // startTracking: verifies the session, saves the start and starts the tracking service; the
    // store blocks, so the task runs on its own thread and replies on the main thread.
    // stopTracking: asks the service to stop; its points stay queued for upload.
    private fun registerStartCalls() {
        // Answers right away, before the service has handled the stop.
        trackingCalls["stopTracking"] = { _, result ->
            startService(Intent(this, PelneTecTrackingService::class.java).setAction(PelneTecTrackingService.ACTION_STOP))
            result.success(null)
        }
        // Arguments that are not a map become an empty map. The coordinator's epoch and pending
        // generation are read here on the calling thread, when the call arrives, and fresh Ref
        // holders are made for each call.
        trackingCalls["startTracking"] = { call, result ->
            @Suppress("UNCHECKED_CAST")
            val args = call.arguments as? Map<String, Any?> ?: emptyMap()
            val coordinator = trackingBridge.credentialStore
            NativeCredentials.startDaemonThread(
                "kf-tracking-start",
                StartTrackingTask(args, trackingBridge, coordinator.epoch, coordinator.pendingGeneration.get(), Ref.LongRef(), Ref.BooleanRef(), result, Ref.ObjectRef<Any?>())::run,
            )
        }
    }

    // Check-out, sign-out hand-over, token refresh and status. The coordinator's writes block, so
    // those calls run on a daemon thread and reply on the main thread.
    private fun registerShiftCalls() {
        val bridge = trackingBridge
        val store = bridge.sessionStore
        // The storage maintenance pass runs once the app starts, on the coordinator's thread.
        bridge.credentialStore.postToExecutor { app.tasks.DispatchTask(bridge.credentialStore, 9).run() }
        // Each call gets its own named daemon thread; nothing limits how many run at once.
        fun background(name: String, block: () -> Unit) = NativeCredentials.startDaemonThread(name, block)
        // Posted to the main handler, so every background reply is delivered on the main thread.
        fun reply(result: MethodChannel.Result, value: Any?) = bridge.mainHandler.post { result.success(value) }
        // Checked before a thread starts: with a stored session,
        // {"attendanceRecordId":"r1","lat":52,"lng":13} is queued, while a missing lng or a blank
        // id is answered with invalid_args at once. lat and lng accept any Number.
        trackingCalls["queueCheckout"] = { call, result ->
            val args = call.arguments as? Map<*, *>
            val owner = store.readCredentialOrNull("")?.toKey()
            val recordId = args?.get("attendanceRecordId") as? String
            val lat = (args?.get("lat") as? Number)?.toDouble()
            val lng = (args?.get("lng") as? Number)?.toDouble()
            if (owner == null || recordId.isNullOrBlank() || lat == null || lng == null) {
                result.error("invalid_args", "queueCheckout requires a stored session, attendanceRecordId, lat and lng.", null)
            } else background("kf-checkout-queue") {
                val namespace = args["storeNamespace"] as? String
                // Without a numeric generation argument, the store's current session generation is
                // used.
                val generation = (args["generation"] as? Number)?.toLong() ?: store.sessionGeneration()
                val pending = PendingCheckout(owner.toStorageKey(), recordId, generation, lat, lng,
                    args["photoUrl"] as? String, args["recordedAt"] as? String, namespace)
                val coordinator = bridge.credentialStore
                // A null ticket means nothing was queued: the service keeps running and the reply
                // has queued false with a null epoch, generation and lifecycle.
                val ticket = coordinator.write(DispatchTask(coordinator, owner, pending, 6)) as OperationTicket?
                // The shift is over: the service stops, and its points stay queued ahead of the check-out.
                if (ticket != null) startService(Intent(this, PelneTecTrackingService::class.java).setAction(PelneTecTrackingService.ACTION_STOP))
                // Scheduled whether or not the check-out was queued.
                NativeCredentials.scheduleUpload(bridge.appContext)
                reply(result, mapOf("queued" to (ticket != null), "epoch" to ticket?.epoch, "generation" to ticket?.generation,
                    "lifecycleState" to ticket?.lifecycle, "storeNamespace" to namespace))
            }
        }
        // Nothing is checked here; the task gets the raw arguments and answers result itself.
        trackingCalls["confirmCheckout"] = { call, result ->
            background("kf-checkout-confirm") { TrackingTask(bridge, call.arguments, result, AtomicBoolean(false), 3).invoke() }
        }
        trackingCalls["handOverQueue"] = { _, result ->
            val owner = store.readCredentialOrNull("")?.toKey()
            if (owner == null) {
                result.error("no_native_credential", "No tracking session is stored.", null)
            } else background("kf-sign-out") {
                // The generation and epoch are read on the background thread, when the hand-over
                // starts, not when the call arrived.
                val ticket = SignOutTicket(owner.toStorageKey(), store.sessionGeneration(), bridge.credentialStore.epoch)
                TrackingTask(owner, bridge, ticket, result, 2).invoke()
            }
        }
        trackingCalls["updateCredentials"] = { call, result ->
            @Suppress("UNCHECKED_CAST") val args = call.arguments as? Map<String, Any?>
            val tenantId = args?.get("tenantId") as? String
            val employeeId = args?.get("employeeId") as? String
            val accessToken = args?.get("accessToken") as? String
            val refreshToken = args?.get("refreshToken") as? String
            if (args == null || tenantId.isNullOrBlank() || employeeId.isNullOrBlank() || accessToken.isNullOrBlank() || refreshToken.isNullOrBlank()) {
                result.error("invalid_args", "updateCredentials requires tenantId, employeeId, accessToken and refreshToken.", null)
            } else {
                // The expected owner joins the given tenant and employee with this installation's
                // identity.
                val expected = Credentials(tenantId, employeeId, store.identity().installationId())
                val revision = NativeCredentials.hashTokenCacheEntry(accessToken, refreshToken)
                // The revision is recorded before the thread starts, so it is already pending when
                // the method returns.
                bridge.pendingUpdates.add(revision)
                background("kf-token-update") {
                    TrackingUploadTask(bridge, expected, accessToken, refreshToken, args, revision, AtomicBoolean(false), result).invoke()
                }
            }
        }
        trackingCalls["trackingStatus"] = { call, result ->
            val args = call.arguments as? Map<*, *>
            try {
                // Runs synchronously. Only TrackingStoreUnavailableException is turned into an
                // error reply; any other exception is not caught here.
                result.success(bridge.credentialStore.storedSnapshot(args?.get("tenantId") as? String, args?.get("employeeId") as? String))
            } catch (error: TrackingStoreUnavailableException) {
                result.error("store_unavailable", "The secure store is unavailable.", TrackingBridge.errorDetails(error))
            }
        }
        trackingCalls["queueSnapshot"] = { _, result ->
            val session = store.readCredentialOrNull("")
            result.success(session?.let {
                val policy = TrackingPolicyStore.forCredential(bridge.appContext, it).currentPolicy.policy
                val snapshot = TrackingStorageHelper.queueSnapshot(bridge.trackingStorage, it.toKey())
                TrackingStorageHelper.toMap(snapshot.toJson(policy, bridge.trackingStorage.availableBytes()))
            })
        }
    }
}
