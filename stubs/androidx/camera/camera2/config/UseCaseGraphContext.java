// Stand-in for CameraX camera2's UseCaseGraphContext (not served): only the members this code calls.
package androidx.camera.camera2.config;

import java.util.Map;

public class UseCaseGraphContext {
    public static Object a(Map<?, ?> links, UseCaseGraphContext context) { return null; }
}
