package app.tracking

import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService

/** Kind 5: after a settings resolution, re-reads the capture settings for the running service. */
internal class RefreshPermissionSnapshot(private val service: PelneTecTrackingService, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 5) service.refreshCaptureSettings()
    }
}
