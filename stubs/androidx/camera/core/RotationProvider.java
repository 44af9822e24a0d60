// Stand-in for CameraX's RotationProvider (not served): only the members this code calls.
package androidx.camera.core;

public class RotationProvider {
    public interface Listener {
        void onRotationChanged(int rotation);
    }
}
