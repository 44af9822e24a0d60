// Stand-in for CameraX viewfinder's PixelCopyCompat (not served): only the members this code calls.
package androidx.camera.viewfinder.core.impl;

public class PixelCopyCompat {
    public static Object a() { return null; }
}
