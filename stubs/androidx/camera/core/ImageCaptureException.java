// Stand-in for CameraX's ImageCaptureException (not served): only the members this code calls.
package androidx.camera.core;

public class ImageCaptureException extends Exception {}
