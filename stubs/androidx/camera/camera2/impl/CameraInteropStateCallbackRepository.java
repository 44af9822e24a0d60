// Stand-in for CameraX camera2's CameraInteropStateCallbackRepository (not served): only the type this code names.
package androidx.camera.camera2.impl;

public class CameraInteropStateCallbackRepository {}
