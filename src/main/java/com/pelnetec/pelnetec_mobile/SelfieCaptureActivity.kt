package com.pelnetec.pelnetec_mobile

import android.os.Bundle
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ComponentActivity
import androidx.core.content.ContextCompat
import app.tasks2.TaskRunner

/**
 * Opens the front camera for a selfie. TaskRunner kind 12 stores the provider in [o] and binds
 * [q]; when CameraX cannot start it toasts and finishes with RESULT_CANCELED.
 */
class SelfieCaptureActivity : ComponentActivity() {
    @JvmField
    var o: ProcessCameraProvider? = null

    @JvmField
    var q: CameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener(TaskRunner(12, this, future), ContextCompat.getMainExecutor(this))
    }

    /**
     * Binds [selector] to this activity's lifecycle. With [fallback], a device without that lens
     * gets the back camera instead.
     */
    fun f(selector: CameraSelector, fallback: Boolean) {
        val provider = o ?: return
        provider.unbindAll()
        try {
            provider.bindToLifecycle(this, selector)
        } catch (e: IllegalArgumentException) {
            if (!fallback || selector === CameraSelector.DEFAULT_BACK_CAMERA) throw e
            q = CameraSelector.DEFAULT_BACK_CAMERA
            f(q, false)
        }
    }
}
