// Stand-in for CameraX's CameraState (not served): only the members this code calls.
package androidx.camera.core;

public abstract class CameraState {
    public enum Type {
        PENDING_OPEN,
        OPENING,
        OPEN,
        CLOSING,
        CLOSED
    }

    public abstract Type getType();
}
