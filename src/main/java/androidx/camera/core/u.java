/*
 * Future resolver that hands a stored AtomicReference, a String and the adapter's completer to one
 * of three SurfaceRequest calls: a for kind 0, j for kind 1, c for any other kind. That call's
 * result goes back to CallbackToFutureAdapter; the AtomicReference is held by reference, so its
 * creator sees any value set through it.
 */
package androidx.camera.core;

import java.util.concurrent.atomic.AtomicReference;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter.Resolver;

public final class u implements Resolver {
    // Selects which of the calls below is made.
    public final int j;
    public final AtomicReference k;
    public final String l;

    public u(AtomicReference atomicReference, String str, int kind) {
        this.j = kind;
        this.k = atomicReference;
        this.l = str;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(Completer completer) {
        int i = this.j;
        if (i != 0) {
            if (i != 1) {
                return SurfaceRequest.c(this.k, this.l, completer);
            }
            return SurfaceRequest.j(this.k, this.l, completer);
        }
        return SurfaceRequest.a(this.k, this.l, completer);
    }
}
