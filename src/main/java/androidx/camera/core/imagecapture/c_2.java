/*
 * Runnable that runs one of three CaptureNode static methods on a stored
 * SafeCloseImageReaderProxy: c for kind 0, f for kind 1, d for any other kind.
 */
package androidx.camera.core.imagecapture;

import androidx.camera.core.SafeCloseImageReaderProxy;

public final class c_2 implements Runnable {
    // Selects which of the calls below is made.
    public final int j;
    public final SafeCloseImageReaderProxy k;

    public c_2(SafeCloseImageReaderProxy safeCloseImageReaderProxy, int kind) {
        this.j = kind;
        this.k = safeCloseImageReaderProxy;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.j;
        if (i != 0) {
            if (i != 1) {
                CaptureNode.d(this.k);
            } else {
                CaptureNode.f(this.k);
            }
        } else {
            CaptureNode.c(this.k);
        }
    }
}
