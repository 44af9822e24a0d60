// Stand-in for CameraX's camera2 CameraControlAdapter (not served): only the members this code calls.
package androidx.camera.camera2.adapter;

import adapters.ControlAdapterState;
import com.google.common.util.concurrent.ListenableFuture;

public class CameraControlAdapter {
    public static ListenableFuture<Object> b(ControlAdapterState state, Object input) {
        return null;
    }

    public static Object c(CameraControlAdapter adapter, boolean flag, Void ignored) {
        return null;
    }
}
