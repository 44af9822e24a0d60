// Stand-in for CameraX's CameraCallbackMap (not served): only the members this code calls.
package androidx.camera.camera2.impl;

public class CameraCallbackMap {
    public static Object j() { return null; }

    public static void k(androidx.camera.core.impl.CameraCaptureCallback callback, android.hardware.camera2.CameraCaptureSession session, long timestamp) {
    }
}
