// Stand-in for CameraX's Camera (not served): only the members this code calls.
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();

    CameraControl getCameraControl();
}
