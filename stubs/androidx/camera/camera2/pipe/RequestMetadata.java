// Stand-in for CameraX camera-pipe's RequestMetadata (not served): used only as a type here.
package androidx.camera.camera2.pipe;

public interface RequestMetadata {
}
