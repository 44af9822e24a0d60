/*
 * Consumer with two behaviours picked by kind. Kind 0 treats its target as a Surface and releases
 * it when the SurfaceRequest result arrives. Any other kind passes the received value to its
 * target's k method.
 */
package app.scanner;

import android.view.Surface;

import androidx.camera.core.SurfaceRequest;

public final class SurfaceRequestConsumer implements androidx.core.util.Consumer<Object> {
    public final int kind;
    public final Object target;

    public SurfaceRequestConsumer(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // androidx.core.util.Consumer
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                Surface surface = (Surface) this.target;
                SurfaceRequest.Result result = (SurfaceRequest.Result) obj;
                surface.release();
                // The result code is read but not used, so the surface is released whatever the
                // outcome.
                result.getResultCode();
                return;
            default:
                r6.y_2 resultSink = (r6.y_2) this.target;
                d2.j surfaceEvent = (d2.j) obj;
                ((r6.x_2) resultSink).k(surfaceEvent);
                return;
        }
    }
}
