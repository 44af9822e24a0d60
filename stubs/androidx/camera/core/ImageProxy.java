// Stand-in for CameraX's ImageProxy (not served): only the members this code calls.
package androidx.camera.core;

public interface ImageProxy {}
