// Stand-in for CameraX's ProcessingNode (not served): only the members this code calls.
package androidx.camera.core.imagecapture;

import android.graphics.Bitmap;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;

/**
 * InputPacket carries no request or image here, unlike CameraX's, which holds both; every helper
 * below ignores its arguments and does nothing.
 */
public class ProcessingNode {
    public static class InputPacket {}

    public static void a(ProcessingRequest request, ImageCapture.OutputFileResults results) {}

    public static void b(ProcessingRequest request, Bitmap bitmap) {}

    public static void c(ProcessingNode node, InputPacket packet) {}

    public static void d(ProcessingRequest request, ImageProxy image) {}

    public static void e(ProcessingNode node, InputPacket packet) {}

    public static void f(ProcessingNode node, InputPacket packet) {}

    public static void g(ProcessingNode node, InputPacket packet) {}

    public static void h(ProcessingNode node, InputPacket packet) {}

    public static void i(ProcessingRequest request, ImageCaptureException exception) {}
}
