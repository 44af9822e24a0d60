// Stand-in for camera-pipe's ProcessingQueue (not served): only the members this code calls.
package androidx.camera.camera2.pipe.core;

public class ProcessingQueue {
    public static Object a(ProcessingQueue queue, Object item) { return null; }
}
