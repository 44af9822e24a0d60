// Stand-in for camera-pipe's GraphSessionLock (not served): only the members this code calls.
package androidx.camera.camera2.pipe.internal;

public class GraphSessionLock {
    public static Object a(p6.h0_2 pending, Throwable error) { return null; }
}
