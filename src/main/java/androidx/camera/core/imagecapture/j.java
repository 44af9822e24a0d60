/*
 * Runnable over one stored object: kind 0 calls issueNextRequest on it as a
 * TakePictureManagerImpl, kind 1 passes it to TakePictureManagerImpl.b, and any other kind passes
 * it to CaptureNode$1.a.
 */
package androidx.camera.core.imagecapture;

public final class j implements Runnable {
    // Selects which of the calls below is made.
    public final int j;
    public final Object k;

    public j(Object target, int kind) {
        this.j = kind;
        this.k = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.j;
        if (i != 0) {
            if (i != 1) {
                CaptureNode$1.a((CaptureNode$1) this.k);
                return;
            } else {
                TakePictureManagerImpl.b((TakePictureManagerImpl) this.k);
                return;
            }
        }
        ((TakePictureManagerImpl) this.k).issueNextRequest();
    }
}
