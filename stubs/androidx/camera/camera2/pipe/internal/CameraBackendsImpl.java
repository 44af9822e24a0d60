// Stand-in for CameraX camera-pipe's CameraBackendsImpl (not served): only the members this code calls.
package androidx.camera.camera2.pipe.internal;

public class CameraBackendsImpl {
    public static void a(CameraBackendsImpl backends) {}
}
