// Stand-in for CameraX's CaptureNode (not served): only the members this code calls.
package androidx.camera.core.imagecapture;

import androidx.camera.core.SafeCloseImageReaderProxy;
import androidx.camera.core.impl.ImageReaderProxy;

/**
 * Here onRequestAvailable and sendCaptureError do nothing, whereas CameraX's CaptureNode keeps the
 * incoming request and passes capture errors on.
 */
public class CaptureNode {
    public void onRequestAvailable(ProcessingRequest request) {}

    public void sendCaptureError(TakePictureManager.CaptureError error) {}

    public static void a(CaptureNode node, ImageReaderProxy imageReader) {}

    public static void b(CaptureNode node, ProcessingRequest request) {}

    public static void c(SafeCloseImageReaderProxy reader) {}

    public static void d(SafeCloseImageReaderProxy reader) {}

    public static void e(CaptureNode node, ImageReaderProxy imageReader) {}

    public static void f(SafeCloseImageReaderProxy reader) {}
}
