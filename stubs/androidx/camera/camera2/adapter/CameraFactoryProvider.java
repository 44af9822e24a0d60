// Stand-in for CameraX camera2's CameraFactoryProvider (not served): only the members this code calls.
package androidx.camera.camera2.adapter;

import android.content.Context;
import androidx.camera.camera2.pipe.core.DurationNs;
import androidx.camera.core.impl.CameraThreadConfig;

public class CameraFactoryProvider {
    public static Object a(CameraFactoryProvider provider, Context context, CameraThreadConfig threadConfig, DurationNs timeout) {
        return null;
    }
}
