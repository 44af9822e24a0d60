package com.pelnetec.pelnetec_mobile

import app.tracking.Credentials
import app.tracking.NativeCredentials
import app.tracking.OperationTicket
import app.tracking.PendingCheckout
import app.tracking.SignOutTicket
import app.tracking.TrackingBridge
import app.tracking.TrackingPolicyStore
import app.tracking.TrackingStoreUnavailableException
import app.tracking.TrackingTask
import app.tracking.TrackingUploadTask
import app.tracking.storage.TrackingStorageHelper
import connect.DispatchTask
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : FlutterActivity() {

    internal val trackingBridge by lazy { TrackingBridge(this) }

    // The Dart methods of the tracking channel, by name; each area registers its own.
    private val trackingCalls = HashMap<String, (MethodCall, MethodChannel.Result) -> Unit>()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "com.pelnetec.pelnetec_mobile/tracking").setMethodCallHandler { call, result ->
            trackingCalls[call.method]?.invoke(call, result) ?: result.notImplemented()
        }
        registerShiftCalls()
    }

    // Check-out, sign-out hand-over, token refresh and status. The coordinator's writes block, so
    // those calls run on a daemon thread and reply on the main thread.
    private fun registerShiftCalls() {
        val bridge = trackingBridge
        val store = bridge.sessionStore
        // The storage maintenance pass runs once the app starts, on the coordinator's thread.
        bridge.credentialStore.postToExecutor { app.tasks.DispatchTask(bridge.credentialStore, 9).run() }
        fun background(name: String, block: () -> Unit) = NativeCredentials.startDaemonThread(name, block)
        fun reply(result: MethodChannel.Result, value: Any?) = bridge.mainHandler.post { result.success(value) }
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
                val generation = (args["generation"] as? Number)?.toLong() ?: store.sessionGeneration()
                val pending = PendingCheckout(owner.toStorageKey(), recordId, generation, lat, lng,
                    args["photoUrl"] as? String, args["recordedAt"] as? String, namespace)
                val coordinator = bridge.credentialStore
                val ticket = coordinator.write(DispatchTask(coordinator, owner, pending, 6)) as OperationTicket?
                NativeCredentials.scheduleUpload(bridge.appContext)
                reply(result, mapOf("queued" to (ticket != null), "epoch" to ticket?.epoch, "generation" to ticket?.generation,
                    "lifecycleState" to ticket?.lifecycle, "storeNamespace" to namespace))
            }
        }
        trackingCalls["confirmCheckout"] = { call, result ->
            background("kf-checkout-confirm") { TrackingTask(bridge, call.arguments, result, AtomicBoolean(false), 3).invoke() }
        }
        trackingCalls["handOverQueue"] = { _, result ->
            val owner = store.readCredentialOrNull("")?.toKey()
            if (owner == null) {
                result.error("no_native_credential", "No tracking session is stored.", null)
            } else background("kf-sign-out") {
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
                val expected = Credentials(tenantId, employeeId, store.identity().installationId())
                val revision = NativeCredentials.hashTokenCacheEntry(accessToken, refreshToken)
                bridge.pendingUpdates.add(revision)
                background("kf-token-update") {
                    TrackingUploadTask(bridge, expected, accessToken, refreshToken, args, revision, AtomicBoolean(false), result).invoke()
                }
            }
        }
        trackingCalls["trackingStatus"] = { call, result ->
            val args = call.arguments as? Map<*, *>
            try {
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
