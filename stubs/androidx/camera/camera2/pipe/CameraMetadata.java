// Stand-in for camera-pipe's CameraMetadata (not served): only the members this code calls.
package androidx.camera.camera2.pipe;

public interface CameraMetadata {}
