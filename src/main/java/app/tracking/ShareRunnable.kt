/*
 * In mode 0, launches a report share intent only while the session ticket is still current, then
 * replies on the method channel. The ticket check and the activity start both happen under the
 * session's ticket lock. The reply is sent after the lock is released. Once the try is entered,
 * the finally block settles the measurement callback, either through the refusal routine or by
 * completing it.
 */
package app.tracking


import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.camera.DartMessenger
import io.flutter.plugins.camera.features.autofocus.FocusMode
import io.flutter.plugins.camera.features.exposurelock.ExposureMode
import java.io.File

class ShareRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
    val seventh: Any?,
    val mode: Int,
) : Runnable {
    override fun run() {
        // Any nonzero mode casts the seven slots to camera message types, forwards them and skips
        // the share logic.
        if (mode != 0) { DartMessenger.a(first as DartMessenger?, second as Int?, third as Int?, fourth as Boolean?, fifth as Boolean?, sixth as ExposureMode?, seventh as FocusMode?); return }
        // The slot order must match the constructor call. sixth may be null, and seventh is the
        // share intent.
        val sc = first as TrackingBridge; val ticket = second as Active; val ch = third as MethodChannel.Result; val file = fourth as File; val cb = fifth as MeasurementCallback; val act = sixth as Activity?; val share = seventh as Intent
        // Set before the owner-changed reply so cleanup takes the refusal path even if replying fails.
        var refused = false
        try {
            var state = sc.sessionStore; var status: String? = "measurement_unavailable"; var launched = false; state.ticketLock.lock()
            try {
                // If the ticket has been replaced since the share was requested, the owner
                // changed, so nothing is launched.
                launched = (state.ticketState == ticket)
                // Without an activity the application context is used. ActivityNotFoundException
                // becomes share_unavailable, and any other exception keeps the preset
                // measurement_unavailable.
                if (launched) try { (act ?: sc.appContext).startActivity(share); status = null } catch (e: ActivityNotFoundException) { status = "share_unavailable" } catch (e: Exception) {}
            } finally { state.ticketLock.unlock() }
            if (!launched) {
                refused = true; ch.error("measurement_owner_changed", "The signed-in employee changed.", "owner_changed_before_launch")
            } else {
                // Example: a successful launch leaves status null, so the reply is the report
                // file's absolute path.
                when (status) { null -> ch.success(file.absolutePath); "share_unavailable" -> ch.error("share_unavailable", "No application can receive the report.", null); else -> ch.error("measurement_unavailable", "Native measurement storage is unavailable.", null) }
            }
        } finally {
            // A refused share hands the file and the ticket's owner to the refusal routine instead
            // of completing the callback.
            if (refused) sc.runShareRefusal(file, ticket.owner, cb) else cb.complete()
        }
    }
}
