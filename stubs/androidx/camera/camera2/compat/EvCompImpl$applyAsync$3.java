// Stand-in for CameraX camera2's EvCompImpl applyAsync completion lambda (not served): only the members this code calls.
package androidx.camera.camera2.compat;

public class EvCompImpl$applyAsync$3 {}
