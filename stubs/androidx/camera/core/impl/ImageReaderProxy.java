// Stand-in for CameraX's ImageReaderProxy (not served): only the members this code calls.
package androidx.camera.core.impl;

public interface ImageReaderProxy {
    interface OnImageAvailableListener {
        void onImageAvailable(ImageReaderProxy proxy);
    }
}
