// Stand-in for CameraX camera-pipe's RequestMetadata (not served): only the type this code names.
package androidx.camera.camera2.pipe;

public interface RequestMetadata {}
