// Stand-in for CameraX's camera2-pipe FrameMetadata (not served): only the members this code calls.
package androidx.camera.camera2.pipe;

public interface FrameMetadata {
}
