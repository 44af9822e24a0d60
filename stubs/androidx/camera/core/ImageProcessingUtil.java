// Stand-in for CameraX's ImageProcessingUtil (not served): only the members this code calls.
package androidx.camera.core;

public class ImageProcessingUtil {
    public static void a(ImageProxy image, ImageProxy other, ImageProxy closed) {}

    public static void b(ImageProxy image, ImageProxy other, ImageProxy closed) {}
}
