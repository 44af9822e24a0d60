/*
 * Close listener carrying two image proxies; when an image closes it passes both stored proxies
 * plus the closed one to ImageProcessingUtil.b for kind 0 or ImageProcessingUtil.a otherwise.
 */
package androidx.camera.core;

public final class p_2 implements ForwardingImageProxy.OnImageCloseListener {
    // Selects which of the calls below is made.
    public final int a;
    public final ImageProxy b;
    public final ImageProxy c;

    public p_2(ImageProxy imageProxy, ImageProxy otherImageProxy, int kind) {
        this.a = kind;
        this.b = imageProxy;
        this.c = otherImageProxy;
    }

    @Override // androidx.camera.core.ForwardingImageProxy.OnImageCloseListener
    public final void onImageClose(ImageProxy imageProxy) {
        if (this.a != 0) {
            ImageProcessingUtil.a(this.b, this.c, imageProxy);
        } else {
            ImageProcessingUtil.b(this.b, this.c, imageProxy);
        }
    }
}
