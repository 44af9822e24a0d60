// Stand-in for CameraX's ForwardingImageProxy (not served): only the members this code calls.
package androidx.camera.core;

public class ForwardingImageProxy {
    public interface OnImageCloseListener {
        void onImageClose(ImageProxy image);
    }
}
