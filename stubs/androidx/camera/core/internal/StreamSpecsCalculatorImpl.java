// Stand-in for CameraX's StreamSpecsCalculatorImpl (not served): only the members this code calls.
package androidx.camera.core.internal;

import androidx.camera.core.UseCase;
import androidx.camera.core.impl.CameraInfoInternal;
import java.util.Map;

public class StreamSpecsCalculatorImpl {
    public static Object a(Map<?, ?> effects, CameraInfoInternal cameraInfo, UseCase useCase) { return null; }
}
