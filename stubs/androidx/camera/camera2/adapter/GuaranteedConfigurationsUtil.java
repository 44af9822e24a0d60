// Stand-in for CameraX's GuaranteedConfigurationsUtil (not served): only the members this code calls.
package androidx.camera.camera2.adapter;

public class GuaranteedConfigurationsUtil {
    public static Object a() { return null; }

    public static Object b() { return null; }
}
