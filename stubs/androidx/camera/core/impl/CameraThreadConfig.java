// Stand-in for CameraX's CameraThreadConfig (not served): only the type this code names.
package androidx.camera.core.impl;

public class CameraThreadConfig {}
