// Stand-in for CameraX's camera2 UseCaseCameraRequestControl (not served): only the members this code calls.
package androidx.camera.camera2.impl;

public final class UseCaseCameraRequestControl {
}
