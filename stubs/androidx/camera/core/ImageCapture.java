// Stand-in for CameraX's ImageCapture (not served): only the members this code calls.
package androidx.camera.core;

public class ImageCapture {
    public interface ScreenFlashListener {
        void onCompleted();
    }
}
