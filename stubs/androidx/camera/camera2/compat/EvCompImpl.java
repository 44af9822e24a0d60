// Stand-in for CameraX camera2's EvCompImpl (not served): only the members this code calls.
package androidx.camera.camera2.compat;

public class EvCompImpl {
    public static Object a(EvCompImpl impl, EvCompImpl$applyAsync$3 completer, Throwable error) { return null; }
}
