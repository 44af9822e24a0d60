// Stand-in for CameraX's ProcessingRequest (not served): only the members this code calls.
package androidx.camera.core.imagecapture;

public class ProcessingRequest {}
