// Stand-in for CameraX's ComboRequestListener (not served): only the members this code calls.
package androidx.camera.camera2.impl;

public class ComboRequestListener {
    public static void a(androidx.camera.camera2.pipe.Request.Listener listener, androidx.camera.camera2.pipe.RequestMetadata metadata, long timestamp) {
    }
}
