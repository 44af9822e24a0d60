// Stand-in for CameraX camera2's TorchControl (not served): only the members this code calls.
package androidx.camera.camera2.impl;

public class TorchControl {
    public static Object a(TorchControl control, Throwable error) { return null; }
}
