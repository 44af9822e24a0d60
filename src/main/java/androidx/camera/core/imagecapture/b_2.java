/*
 * Image listener bound to a CaptureNode; kind 0 forwards each available reader to CaptureNode.e
 * and any other kind to CaptureNode.a, together with the stored node.
 */
package androidx.camera.core.imagecapture;

import androidx.camera.core.impl.ImageReaderProxy;

public final class b_2 implements ImageReaderProxy.OnImageAvailableListener {
    // Selects which of the calls below is made.
    public final int j;
    public final CaptureNode k;

    public b_2(CaptureNode captureNode, int kind) {
        this.j = kind;
        this.k = captureNode;
    }

    @Override // androidx.camera.core.impl.ImageReaderProxy.OnImageAvailableListener
    public final void onImageAvailable(ImageReaderProxy imageReaderProxy) {
        if (this.j != 0) {
            CaptureNode.a(this.k, imageReaderProxy);
        } else {
            CaptureNode.e(this.k, imageReaderProxy);
        }
    }
}
