// Stand-in for CameraX's DynamicRange (not served): only the type this code names.
package androidx.camera.core;

public class DynamicRange {}
