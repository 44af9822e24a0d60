/*
 * Wraps three one-argument callbacks in one function object selected by mode. Mode 0, built by the
 * secondary constructor, handles a location settings resolution. The other modes pass the
 * receiver, flag and argument straight to static helpers.
 */
package app.tracking

import androidx.camera.camera2.adapter.CameraControlAdapter
import androidx.camera.camera2.impl.CapturePipelineImpl
import androidx.camera.camera2.pipe.FrameMetadata
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService

/** One-argument callback whose behaviour is chosen by [mode]. */
internal class ResultCallback(
    val receiver: Any?,
    val flag: Boolean,
    val mode: Int,
) : (Any?) -> Any? {
    constructor(flag: Boolean, receiver: CaptureSettingsProvider) : this(receiver, flag, 0)

    override fun invoke(p1: Any?): Any? = when (mode) {
        0 -> {
            val settings = receiver as CaptureSettingsProvider
            val resolution = p1 as CaptureSettingsSnapshot
            // A cancelled resolution leaves an unready result marked as cancelled.
            if (flag && !resolution.isReady) {
                settings.latestSnapshot = resolution.copy(
                    settingsSatisfied = false,
                    googleLocationAccuracyEnabled = false,
                    failureCode = "resolution_cancelled",
                )
            }
            // The permission refresh is posted whether or not the snapshot changed, but only while
            // a service instance exists.
            val service = PelneTecTrackingService.instance
            if (service != null) {
                service.mainHandler.post(RefreshPermissionSnapshot(service, 5))
            }
            Unit
        }
        1 -> CameraControlAdapter.c(receiver as CameraControlAdapter, flag, p1 as Void?)
        else -> CapturePipelineImpl.d(receiver as CapturePipelineImpl, flag, p1 as FrameMetadata?)
    }
}
