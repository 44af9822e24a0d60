// Stand-in for CameraX's DualSurfaceProcessor (not served): only the members this code calls.
package androidx.camera.core.processing.concurrent;

import androidx.camera.core.DynamicRange;
import java.util.Map;

public class DualSurfaceProcessor {
    public static void b() {}

    public static void d(DualSurfaceProcessor processor) {}

    public static void h(DualSurfaceProcessor processor, DynamicRange dynamicRange, Map<?, ?> shaderProviders, Object completer) {}
}
