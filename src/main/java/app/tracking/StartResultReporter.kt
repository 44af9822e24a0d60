/*
 * Runnable that answers a Flutter start call through TrackingBridge.replySessionState with the two
 * Ref values and a not-started map: kind 0 or 1 reports superseded, 2 an unusable store, any other
 * value a method-channel failure.
 */
package app.tracking

import io.flutter.plugin.common.MethodChannel

class StartResultReporter(
    val result: MethodChannel.Result,
    val pendingRef: kotlin.jvm.internal.Ref.BooleanRef,
    val stateRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    val kind: Int,
) : Runnable {
    override fun run() = TrackingBridge.replySessionState(
        result,
        pendingRef.element,
        stateRef.element,
        when (kind) {
            0 -> mapOf("started" to false, "failure" to "superseded")
            1 -> mapOf("started" to false, "failure" to "superseded")
            2 -> mapOf("started" to false, "failure" to "store_unusable")
            else -> mapOf("started" to false, "failure" to "method_channel_start_failed")
        }
    )
}
