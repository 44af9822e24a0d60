// Stand-in for CameraX's DynamicRangeFormatComboRegistry (not served): only the members this code calls.
package androidx.camera.video.internal.config;

public class DynamicRangeFormatComboRegistry {
    public static Object e() { return null; }

    public static Object g() { return null; }

    public static Object j() { return null; }
}
