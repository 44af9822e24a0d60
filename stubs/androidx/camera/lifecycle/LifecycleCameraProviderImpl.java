// Stand-in for CameraX's LifecycleCameraProviderImpl (not served): only the members this code calls.
package androidx.camera.lifecycle;

import android.content.Context;
import adapters.ProviderImplState;
import cameraprovider.CameraProviderHolder;
import androidx.camera.core.CameraX;
import com.google.common.util.concurrent.ListenableFuture;

public class LifecycleCameraProviderImpl {
    public static ListenableFuture<Object> a(CameraProviderHolder holder, Object input) {
        return null;
    }

    public static Object c(androidx.camera.core.CameraX cameraX, Void result) { return null; }

    public static Object e(ProviderImplState state, Object input) {
        return null;
    }

    public static Object d(LifecycleCameraProviderImpl provider, CameraX cameraX, Context context, Void result) {
        return null;
    }
}
