// Stand-in for CameraX camera2's SupportedSurfaceCombination (not served): only the members this code calls.
package androidx.camera.camera2.adapter;

import java.util.LinkedHashMap;
import java.util.List;

public class SupportedSurfaceCombination {
    public static class FeatureSettings {}

    public static Object a(SupportedSurfaceCombination combination, FeatureSettings settings, List<?> a, LinkedHashMap<?, ?> b, List<?> c, List<?> d) { return null; }

    public static Object b(SupportedSurfaceCombination combination, List<?> sizes) { return null; }
}
