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

    public static CameraState create(Type type) {
        return new CameraState() {
            public Type getType() { return type; }
        };
    }
}
