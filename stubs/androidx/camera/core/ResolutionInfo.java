// Stand-in for CameraX's ResolutionInfo (not served): only the members this code calls.
package androidx.camera.core;

import android.util.Size;

public class ResolutionInfo {
    private final Size resolution;

    public ResolutionInfo(Size resolution) {
        this.resolution = resolution;
    }

    public Size getResolution() {
        return resolution;
    }
}
