// Stand-in for CameraX's LifecycleCameraProvider (not served): only the members this code calls.
package androidx.camera.lifecycle;

import cameraprovider.CameraProviderHolder;

public interface LifecycleCameraProvider {
    static Object a(LifecycleCameraProviderImpl provider, Void result) { return null; }

    final class Companion {
        public static Object b(CameraProviderHolder holder, Object input) {
            return null;
        }
    }
}
