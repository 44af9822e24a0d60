package com.pelnetec.pelnetec_mobile

import app.tracking.NativeCredentials
import app.tracking.StartTrackingTask
import app.tracking.TrackingBridge
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref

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
        registerStartCalls()
    }

    // startTracking: verifies the session, saves the start and starts the tracking service; the
    // store blocks, so the task runs on its own thread and replies on the main thread.
    private fun registerStartCalls() {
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
}
