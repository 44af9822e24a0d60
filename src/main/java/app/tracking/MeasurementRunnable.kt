package app.tracking

import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * The measurement call off the main thread: with history it answers the duty-day summaries,
 * otherwise it exports args["dutyDay"] and hands the file to the share sheet. Mode 0 is the only
 * one built.
 */
internal class MeasurementRunnable(
    private val bridge: TrackingBridge,
    private val includeHistory: Boolean,
    private val args: Map<String, Any?>?,
    private val session: NativeTrackingSession,
    private val result: MethodChannel.Result,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        val owner = session.ownerKey
        // The owner must still hold the ticket it held when the call came in.
        val ticket = bridge.sessionStore.ticketState
        val ownerHeld = { ticket != null && ticket.owner == owner && bridge.sessionStore.ticketState == ticket }
        try {
            if (!ownerHeld()) {
                bridge.postReportDelivery(result, null) { MeasurementErrorCallback(result, 0).invoke() }
                return
            }
            val recorder = CaptureRecorder(bridge.appContext, bridge.trackingStorage)
            if (includeHistory) {
                val days = recorder.queryDutyDays(owner)
                bridge.postReportDelivery(result, null) { result.success(mapOf("captureSummary" to days)) }
                return
            }
            val file = File(recorder.exportMeasurements(owner, args?.get("dutyDay") as? String ?: "", ownerHeld))
            bridge.shareReport(file, args?.get("title") as? String ?: "", ticket!!, MeasurementCallback(file), result)
        } catch (error: Exception) {
            val ownerChanged = error.message == "measurement_export_owner_changed"
            bridge.postReportDelivery(result, null) { MeasurementErrorCallback(result, if (ownerChanged) 1 else 2).invoke() }
        }
    }
}
