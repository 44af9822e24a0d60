// Stand-in for CameraX's TakePictureManager (not served): only the members this code calls.
package androidx.camera.core.imagecapture;

public interface TakePictureManager {
    class CaptureError {}
}
