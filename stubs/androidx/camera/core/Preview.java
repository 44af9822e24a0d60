// Stand-in for CameraX's Preview (not served): only the members this code calls.
package androidx.camera.core;

import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.SessionConfig;

public class Preview extends UseCase {
    public interface SurfaceProvider {}

    public static void a(Preview preview, SessionConfig sessionConfig, SessionConfig.SessionError error) {}

    public static void b(Preview preview, CameraInternal camera) {}

    public static void c(SurfaceProvider provider, SurfaceRequest request) {}

    public void notifyReset() {}
}
