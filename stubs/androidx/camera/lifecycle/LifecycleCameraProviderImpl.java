// Stand-in for CameraX's LifecycleCameraProviderImpl (not served): only the members this code calls.
package androidx.camera.lifecycle;

import adapters.ProviderImplState;
import cameraprovider.CameraProviderHolder;
import com.google.common.util.concurrent.ListenableFuture;

public class LifecycleCameraProviderImpl {
    public static ListenableFuture<Object> a(CameraProviderHolder holder, Object input) {
        return null;
    }

    public static Object c(androidx.camera.core.CameraX cameraX, Void result) { return null; }

    public static Object e(ProviderImplState state, Object input) {
        return null;
    }
}
