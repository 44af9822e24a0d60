// Stand-in for CameraX's CameraControl (not served): only the members this code calls.
package androidx.camera.core;

public interface CameraControl {
    k3.b_2 enableTorch(boolean on);
}
