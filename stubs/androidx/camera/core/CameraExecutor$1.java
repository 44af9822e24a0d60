// Stand-in for CameraX's CameraExecutor's first inner class (not served): only the members this code calls.
package androidx.camera.core;

public class CameraExecutor$1 {
    public static void a(Runnable runnable) {}
}
