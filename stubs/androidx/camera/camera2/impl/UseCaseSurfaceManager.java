// Stand-in for CameraX camera2's UseCaseSurfaceManager (not served): only the members this code calls.
package androidx.camera.camera2.impl;

import java.util.List;

public class UseCaseSurfaceManager {
    public static Object a(List<?> surfaces, Throwable error) { return null; }
}
