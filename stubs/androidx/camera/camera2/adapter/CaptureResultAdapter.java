// Stand-in for CameraX camera-pipe's CaptureResultAdapter (not served): only the type this code names.
package androidx.camera.camera2.adapter;

public class CaptureResultAdapter {}
