/*
 * Runnable that makes one of four calls on a single stored object chosen by kind, casting that
 * object to the type the chosen call needs.
 */
package androidx.camera.core;

public final class d_2 implements Runnable {
    // Selects which of the calls below is made.
    public final int j;
    public final Object k;

    /**
     * Takes the target before the kind, the reverse of the a_2 constructor in this package.
     */
    public d_2(Object target, int kind) {
        this.j = kind;
        this.k = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.j;
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    // Any kind other than 0, 1 or 2 ends here.
                    SurfaceRequest.d((SurfaceRequest) this.k);
                    return;
                } else {
                    ((Preview) this.k).notifyReset();
                    return;
                }
            } else {
                ImageAnalysisNonBlockingAnalyzer.CacheAnalyzingImageProxy.g((ImageAnalysisNonBlockingAnalyzer) this.k);
                return;
            }
        }
        CameraExecutor$1.a((Runnable) this.k);
    }
}
