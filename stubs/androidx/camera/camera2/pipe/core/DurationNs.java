// Stand-in for CameraX camera-pipe's DurationNs (not served): only the type this code names.
package androidx.camera.camera2.pipe.core;

public class DurationNs {}
