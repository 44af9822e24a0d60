/*
 * Runnable that passes a stored transformation listener and info to SurfaceRequest.h for kind 0 or
 * SurfaceRequest.b for any other kind, both values being fixed at construction.
 */
package androidx.camera.core;

public final class s implements Runnable {
    // Selects which of the calls below is made.
    public final int j;
    public final SurfaceRequest.TransformationInfoListener k;
    public final SurfaceRequest.TransformationInfo l;

    public s(SurfaceRequest.TransformationInfoListener transformationInfoListener, SurfaceRequest.TransformationInfo transformationInfo, int kind) {
        this.j = kind;
        this.k = transformationInfoListener;
        this.l = transformationInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (this.j != 0) {
            SurfaceRequest.b(this.k, this.l);
        } else {
            SurfaceRequest.h(this.k, this.l);
        }
    }
}
