// Stand-in for CameraX's CameraInfoInternal (not served): only the members this code calls.
package androidx.camera.core.impl;

public interface CameraInfoInternal {}
