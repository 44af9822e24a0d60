package runnables

import app.tracking.StopTicket
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService

/**
 * Kind 3: the last step of a flushed stop, on the main thread. A ticket for another owner than the
 * one tracked leaves the service running.
 */
class ServiceRunnable(
    private val service: PelneTecTrackingService,
    private val ticket: StopTicket?,
    private val flushTimeoutMs: Long?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (kind != 3) return
        if (ticket != null && ticket.ownerKey != service.ownerKey) return
        service.stopTracking("stop_requested", ticket?.sessionGeneration, ticket?.recordId)
    }
}
