// Stand-in for CameraX's LifecycleCameraProvider (not served): only the members this code calls.
package androidx.camera.lifecycle;

import cameraprovider.CameraProviderHolder;

public interface LifecycleCameraProvider {
    final class Companion {
        public static Object b(CameraProviderHolder holder, Object input) {
            return null;
        }
    }
}
