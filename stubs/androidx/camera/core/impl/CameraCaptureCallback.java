// Stand-in for CameraX's CameraCaptureCallback (not served): used only as a type here.
package androidx.camera.core.impl;

public abstract class CameraCaptureCallback {
}
