// Stand-in for camera-pipe's CameraGraph (not served): only the members this code calls.
package androidx.camera.camera2.pipe;

public interface CameraGraph {
    final class Config {}
}
