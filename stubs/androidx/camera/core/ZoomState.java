// Stand-in for CameraX's ZoomState (not served): only the members this code calls.
package androidx.camera.core;

public interface ZoomState {
}
