// Stand-in for CameraX's DefaultSurfaceProcessor (not served): only the members this code calls.
package androidx.camera.core.processing;

public class DefaultSurfaceProcessor {
    public static void j() {}
}
