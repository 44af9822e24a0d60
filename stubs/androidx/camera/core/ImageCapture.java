// Stand-in for CameraX's ImageCapture (not served): only the members this code calls.
package androidx.camera.core;

import androidx.camera.core.impl.SessionConfig;

public class ImageCapture extends UseCase {
    public static class OutputFileResults {}

    public interface ScreenFlashListener {
        void onCompleted();
    }

    public static void a(ImageCapture imageCapture, SessionConfig sessionConfig, SessionConfig.SessionError error) {}
}
