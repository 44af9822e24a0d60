// Stand-in for CameraX's ScreenFlashWrapper (not served): only the members this code calls.
package androidx.camera.core.internal;

public class ScreenFlashWrapper {
    public static void a(ScreenFlashWrapper wrapper) {
    }
}
