// Stand-in for CameraX's DualSurfaceProcessor (not served): only the members this code calls.
package androidx.camera.core.processing.concurrent;

public class DualSurfaceProcessor {
    public static void b() {}

    public static void d(DualSurfaceProcessor processor) {}
}
