/*
 * Defers one of six static calls until run(): the int kind picks the target method, and the two
 * stored objects are cast to that method's parameter types and passed in order. Example: kind 3
 * casts k to MetadataImageReader and l to its image listener. If the stored objects do not match
 * the kind, the ClassCastException surfaces only when run() executes, not at construction.
 */
package androidx.camera.core;

import androidx.camera.core.impl.CameraInternal;
import androidx.camera.core.impl.ImageReaderProxy;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public final class a_2 implements Runnable {
    // Selects which of the calls below is made.
    public final int j;
    public final Object k;
    public final Object l;

    public a_2(int kind, Object target, Object argument) {
        this.j = kind;
        this.k = target;
        this.l = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.j;
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        if (i != 4) {
                            // Reached by any kind other than 0 through 4.
                            Preview.b((Preview) this.k, (CameraInternal) this.l);
                            return;
                        } else {
                            Preview.c((Preview.SurfaceProvider) this.k, (SurfaceRequest) this.l);
                            return;
                        }
                    } else {
                        MetadataImageReader.a((MetadataImageReader) this.k, (ImageReaderProxy.OnImageAvailableListener) this.l);
                        return;
                    }
                } else {
                    ImageAnalysis.a((SafeCloseImageReaderProxy) this.k, (SafeCloseImageReaderProxy) this.l);
                    return;
                }
            } else {
                CameraX.a((CameraX) this.k, (Completer) this.l);
                return;
            }
        }
        // Kind 0 lands here after skipping all the nested checks.
        AndroidImageReaderProxy.b((AndroidImageReaderProxy) this.k, (ImageReaderProxy.OnImageAvailableListener) this.l);
    }
}
