// Stand-in for CameraX's AdapterCameraInfo (not served): only the members this code calls.
package androidx.camera.core.impl;

import android.util.Range;
import androidx.camera.core.ZoomState;

public class AdapterCameraInfo {
    public static Object b(Range<Float> range, ZoomState state) {
        return null;
    }
}
