// Stand-in for CameraX's DefaultSurfaceProcessor (not served): only the members this code calls.
package androidx.camera.core.processing;

import androidx.camera.core.DynamicRange;
import java.util.Map;

public class DefaultSurfaceProcessor {
    public static void j() {}

    public static void d(DefaultSurfaceProcessor processor, DynamicRange dynamicRange, Map<?, ?> shaderProviders, Object completer) {}
}
