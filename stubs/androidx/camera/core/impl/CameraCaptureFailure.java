// Stand-in for CameraX's CameraCaptureFailure (not served): only the type this code names.
package androidx.camera.core.impl;

public class CameraCaptureFailure {}
