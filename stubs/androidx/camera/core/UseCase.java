// Stand-in for CameraX's UseCase (not served): only the members this code calls.
package androidx.camera.core;

public abstract class UseCase {
    public void onProviderRotationChanged(int rotation) {}
}
