/*
 * Runnable that passes a stored Consumer and Surface to SurfaceRequest.f for kind 0,
 * SurfaceRequest.e for kind 1, or SurfaceRequest.i for any other kind, on whichever thread runs
 * it.
 */
package androidx.camera.core;

import android.view.Surface;

import androidx.core.util.Consumer;

public final class t_2 implements Runnable {
    // Selects which of the calls below is made.
    public final int j;
    public final Consumer k;
    public final Surface l;

    public t_2(Consumer consumer, Surface surface, int kind) {
        this.j = kind;
        this.k = consumer;
        this.l = surface;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.j;
        if (i != 0) {
            if (i != 1) {
                SurfaceRequest.i(this.k, this.l);
                return;
            } else {
                SurfaceRequest.e(this.k, this.l);
                return;
            }
        }
        SurfaceRequest.f(this.k, this.l);
    }
}
