// Stand-in for CameraX camera2's CameraFactoryAdapter (not served): only the members this code calls.
package androidx.camera.camera2.adapter;

import android.content.Context;
import androidx.camera.camera2.impl.CameraInteropStateCallbackRepository;
import androidx.camera.core.impl.CameraThreadConfig;

public class CameraFactoryAdapter {
    public static Object a(Context context, CameraThreadConfig threadConfig, CameraFactoryAdapter adapter, CameraInteropStateCallbackRepository repository) {
        return null;
    }
}
