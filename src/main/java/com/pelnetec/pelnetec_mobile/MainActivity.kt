package com.pelnetec.pelnetec_mobile

import app.tracking.SecureStorageAccess
import app.tracking.TrackingBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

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
        registerStorageCalls()
    }

    // The secure key/value store, the stored session and the tracking policy.
    private fun registerStorageCalls() {
        trackingCalls["secureStoreRead"] = { call, result -> TrackingBridge.handleSecureStoreCall(call, result, false, SecureStorageAccess(trackingBridge, 0)) }
        trackingCalls["secureStoreWrite"] = { call, result -> TrackingBridge.handleSecureStoreCall(call, result, true, SecureStorageAccess(trackingBridge, 1)) }
        trackingCalls["secureStoreRemove"] = { call, result -> TrackingBridge.handleSecureStoreCall(call, result, false, SecureStorageAccess(trackingBridge, 2)) }
        trackingCalls["storedSession"] = { call, result ->
            try {
                result.success(trackingBridge.credentialStore.storedSnapshot(call.argument<String>("tenantId"), call.argument<String>("employeeId")))
            } catch (error: Exception) {
                result.error("store_unavailable", "The secure store is unavailable.", TrackingBridge.errorDetails(error))
            }
        }
        trackingCalls["trackingPolicy"] = { call, result -> trackingBridge.handleTrackingStart(call, result, true) }
        trackingCalls["cachedTrackingPolicy"] = { call, result -> trackingBridge.handleTrackingStart(call, result, false) }
    }
}
