// Stand-in for CameraX's ImageCapture (not served): only the members this code calls.
package androidx.camera.core;

import androidx.camera.core.impl.SessionConfig;
import java.util.concurrent.Executor;

public class ImageCapture extends UseCase {
    public static class OutputFileResults {}

    public static class OutputFileOptions {}

    public interface OnImageSavedCallback {}

    public interface ScreenFlashListener {
        void onCompleted();
    }

    /**
     * The helpers a, c and f do nothing with the capture, options, executor or callback they get,
     * unlike CameraX's ImageCapture, which acts on them.
     */
    public static void a(ImageCapture imageCapture, SessionConfig sessionConfig, SessionConfig.SessionError error) {}

    public static void c(ImageCapture imageCapture, OutputFileOptions options, OutputFileOptions requested, Executor executor, OnImageSavedCallback callback) {}

    public static void f(ImageCapture imageCapture, OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {}
}
