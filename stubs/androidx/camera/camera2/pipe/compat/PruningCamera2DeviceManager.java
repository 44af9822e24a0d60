// Stand-in for camera-pipe's PruningCamera2DeviceManager (not served): only the members this code calls.
package androidx.camera.camera2.pipe.compat;

public class PruningCamera2DeviceManager {
    public static Object a(CameraRequest request, Throwable error) { return null; }

    public static Object c(p6.q_2 pending, Throwable error) { return null; }

    public static Object d(PruningCamera2DeviceManager manager, ActiveCamera camera) { return null; }
}
