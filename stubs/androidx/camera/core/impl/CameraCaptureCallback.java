// Stand-in for CameraX's CameraCaptureCallback (not served): only the type this code names.
package androidx.camera.core.impl;

public abstract class CameraCaptureCallback {}
