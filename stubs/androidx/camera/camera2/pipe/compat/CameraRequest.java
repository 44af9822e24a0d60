// Stand-in for camera-pipe's CameraRequest (not served): only the members this code calls.
package androidx.camera.camera2.pipe.compat;

public class CameraRequest {}
