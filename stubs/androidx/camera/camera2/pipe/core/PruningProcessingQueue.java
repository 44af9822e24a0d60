// Stand-in for camera-pipe's PruningProcessingQueue (not served): only the members this code calls.
package androidx.camera.camera2.pipe.core;

public class PruningProcessingQueue {
    public static Object a(PruningProcessingQueue queue, Object item) { return null; }
}
