/*
 * Runnable that answers a pending Flutter method-channel call by passing the flag and the state
 * held in the two Ref holders, plus a not-started map picked by kind, to
 * TrackingBridge.replySessionState.
 */
package app.tracking

import io.flutter.plugin.common.MethodChannel

internal class CheckoutResultReporter(
    val owner: TrackingBridge,
    val result: MethodChannel.Result,
    val ref: kotlin.jvm.internal.Ref.BooleanRef,
    val stateRef: kotlin.jvm.internal.Ref.ObjectRef<*>,
    val kind: Int,
) : Runnable {
    override fun run() = TrackingBridge.replySessionState(
        result,
        ref.element,
        stateRef.element,
        when (kind) {
            // Kind 0 reports a close already in progress; any other kind reports a pending
            // checkout with the store fault and the summed incomplete-owner counts of the points
            // and health-event tables.
            0 -> mapOf("started" to false, "failure" to "closing_in_progress", "lifecycleState" to owner.sessionStore.stateLabel())
            else -> mapOf(
                "started" to false,
                "checkoutPending" to true,
                "lifecycleState" to owner.sessionStore.stateLabel(),
                "secureStoreFault" to owner.sessionStore.currentFault().name.lowercase(),
                "unprovableRowCount" to (
                    owner.trackingStorage.countIncompleteOwners("kf_tracking_points") +
                        owner.trackingStorage.countIncompleteOwners("kf_tracking_health_events")
                ),
            )
        }
    )
}
