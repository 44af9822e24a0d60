// Stand-in for CameraX camera2's SupportedSurfaceCombination (not served): only the members this code calls.
package androidx.camera.camera2.adapter;

import java.util.List;

public class SupportedSurfaceCombination {
    public static Object b(SupportedSurfaceCombination combination, List<?> sizes) { return null; }
}
