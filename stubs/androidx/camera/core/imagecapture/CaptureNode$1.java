// Stand-in for CameraX's CaptureNode's first inner class (not served): only the members this code calls.
package androidx.camera.core.imagecapture;

public class CaptureNode$1 {
    public static void a(CaptureNode$1 callback) {}

    public static void b(CaptureNode$1 callback, int value) {}
}
