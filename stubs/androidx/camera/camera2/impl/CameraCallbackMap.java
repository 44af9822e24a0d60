// Stand-in for CameraX's CameraCallbackMap (not served): only the members this code calls.
package androidx.camera.camera2.impl;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import androidx.camera.camera2.adapter.CaptureResultAdapter;
import androidx.camera.camera2.pipe.RequestMetadata;
import androidx.camera.core.impl.CameraCaptureCallback;
import androidx.camera.core.impl.CameraCaptureFailure;

/**
 * Here j returns null and k, l, d, e and f drop their arguments, so no capture timestamp, result
 * or failure ever reaches a CameraCaptureCallback; in CameraX these helpers forward such events to
 * the callback.
 */
public class CameraCallbackMap {
    public static Object j() { return null; }

    public static void k(androidx.camera.core.impl.CameraCaptureCallback callback, android.hardware.camera2.CameraCaptureSession session, long timestamp) {
    }
    public static void l(CameraCaptureCallback callback, CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {}

    public static void d(CameraCaptureCallback callback, CameraCallbackMap map, RequestMetadata metadata, CaptureResultAdapter result) {}

    public static void e(CameraCaptureCallback callback, CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {}

    public static void f(CameraCaptureCallback callback, CameraCallbackMap map, RequestMetadata metadata, CameraCaptureFailure failure) {}
}
