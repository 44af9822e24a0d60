// Stand-in for CameraX's DualSurfaceProcessorNode (not served): only the members this code calls.
package androidx.camera.core.processing.concurrent;

public class DualSurfaceProcessorNode {
    public static void a(DualSurfaceProcessorNode node) {}
}
