/*
 * Combines a kind-selected future resolver with an image listener. For kind 0, attachCompleter
 * hands CameraX.d the stored CameraX and Context; for any other kind it hands SurfaceRequest.g the
 * stored request and AtomicReference; the returned object goes back to CallbackToFutureAdapter.
 * onImageAvailable ignores the kind and forwards both stored objects plus the reader to
 * SafeCloseImageReaderProxy.a.
 */
package androidx.camera.core;

import android.content.Context;

import androidx.camera.core.impl.ImageReaderProxy;

import java.util.concurrent.atomic.AtomicReference;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter.Resolver;

public final class g_2 implements Resolver, ImageReaderProxy.OnImageAvailableListener {
    // Selects which of the calls below is made.
    public final int j;
    public final Object k;
    public final Object l;

    public g_2(int kind, Object target, Object argument) {
        this.j = kind;
        this.k = target;
        this.l = argument;
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(Completer completer) {
        int i = this.j;
        if (i != 0) {
            return SurfaceRequest.g((SurfaceRequest) this.k, (AtomicReference) this.l, completer);
        }
        return CameraX.d((CameraX) this.k, (Context) this.l, completer);
    }

    @Override // androidx.camera.core.impl.ImageReaderProxy.OnImageAvailableListener
    public final void onImageAvailable(ImageReaderProxy imageReaderProxy) {
        SafeCloseImageReaderProxy.a((SafeCloseImageReaderProxy) this.k, (ImageReaderProxy.OnImageAvailableListener) this.l, imageReaderProxy);
    }
}
