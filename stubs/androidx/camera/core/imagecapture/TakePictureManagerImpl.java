// Stand-in for CameraX's TakePictureManagerImpl (not served): only the members this code calls.
package androidx.camera.core.imagecapture;

public class TakePictureManagerImpl {
    public static void a(TakePictureManagerImpl manager, RequestWithCallback request) {}

    public static void b(TakePictureManagerImpl manager) {}

    public void issueNextRequest() {}
}
