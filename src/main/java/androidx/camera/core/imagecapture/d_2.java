/*
 * Runnable that passes a stored int to a stored object: kind 0 goes to CaptureNode$1.b, any other
 * kind to TakePictureRequest.e.
 */
package androidx.camera.core.imagecapture;

public final class d_2 implements Runnable {
    // Selects which of the calls below is made.
    public final int j;
    public final Object l;
    public final int k;

    /**
     * The int value comes first and the kind second, so swapping them silently changes the
     * dispatch.
     */
    public d_2(int argument, int kind, Object target) {
        this.j = kind;
        this.l = target;
        this.k = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.j != 0) {
            TakePictureRequest.e((TakePictureRequest) this.l, this.k);
        } else {
            CaptureNode$1.b((CaptureNode$1) this.l, this.k);
        }
    }
}
