// Stand-in for CameraX's CameraInfo (not served): only the members this code calls.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<Integer> getTorchState();

    LiveData<CameraState> getCameraState();

    boolean hasFlashUnit();

    int getLensFacing();

    int getSensorRotationDegrees();
}
