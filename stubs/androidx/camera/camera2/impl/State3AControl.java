// Stand-in for CameraX camera2's State3AControl (not served): only the members this code calls.
package androidx.camera.camera2.impl;

import java.util.List;

public class State3AControl {
    public static Object a(List<?> tagBundle, State3AControl control, Throwable error) { return null; }
}
