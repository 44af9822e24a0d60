/*
 * Consumer that routes each accepted value to a CaptureNode: kind 0 treats it as a new processing
 * request, kind 1 passes it with the node to CaptureNode.b, and any other kind sends it on as a
 * capture error.
 */
package androidx.camera.core.imagecapture;

import androidx.core.util.Consumer;

public final class a_2 implements Consumer {
    // Selects which of the calls below is made.
    public final int a;
    public final CaptureNode b;

    public a_2(CaptureNode captureNode, int kind) {
        this.a = kind;
        this.b = captureNode;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        int i = this.a;
        if (i != 0) {
            if (i != 1) {
                this.b.sendCaptureError((TakePictureManager.CaptureError) obj);
                return;
            } else {
                CaptureNode.b(this.b, (ProcessingRequest) obj);
                return;
            }
        }
        this.b.onRequestAvailable((ProcessingRequest) obj);
    }
}
