// Stand-in for CameraX camera-pipe's Camera2DeviceCache (not served): only the members this code calls.
package androidx.camera.camera2.pipe.compat;

public class Camera2DeviceCache {
    public static void a(Camera2DeviceCache cache) {}
}
