// Stand-in for CameraX camera-pipe's AudioRestrictionControllerImpl (not served): only the members this code calls.
package androidx.camera.camera2.pipe.compat;

public class AudioRestrictionControllerImpl {
    public static void a(AudioRestrictionControllerImpl controller) {}
}
