// Stand-in for CameraX's CameraInternal (not served): only the members this code calls.
package androidx.camera.core.impl;

public interface CameraInternal {}
