/*
 * Future resolver for a RequestWithCallback: attachCompleter passes the request and the adapter's
 * completer to RequestWithCallback.a for kind 0 or RequestWithCallback.b otherwise, and returns
 * that call's result to CallbackToFutureAdapter.
 */
package androidx.camera.core.imagecapture;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter.Resolver;

public final class i_2 implements Resolver {
    // Selects which of the calls below is made.
    public final int j;
    public final RequestWithCallback k;

    public i_2(RequestWithCallback requestWithCallback, int kind) {
        this.j = kind;
        this.k = requestWithCallback;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(Completer completer) {
        if (this.j != 0) {
            return RequestWithCallback.b(this.k, completer);
        }
        return RequestWithCallback.a(this.k, completer);
    }
}
