/*
 * Wraps one object and implements five callback interfaces, each of which casts that object to a
 * different type before delegating. An instance is therefore usable only through the interface
 * matching what it holds: one wrapping a Size works as a ResolutionFilter, while calling analyze
 * on it would throw ClassCastException.
 */
package androidx.camera.core;

import android.util.Size;

import androidx.camera.core.impl.ImageReaderProxy;
import androidx.camera.core.resolutionselector.ResolutionFilter;

import java.util.List;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;
import androidx.concurrent.futures.CallbackToFutureAdapter.Resolver;

public final class i_2 implements Resolver, ImageAnalysis.Analyzer, ResolutionFilter, ImageReaderProxy.OnImageAvailableListener, RotationProvider.Listener {
    public final Object j;

    public i_2(Object target) {
        this.j = target;
    }

    @Override // androidx.camera.core.ImageAnalysis.Analyzer
    public final void analyze(ImageProxy imageProxy) {
        ImageAnalysis.c((ImageAnalysis.Analyzer) this.j, imageProxy);
    }

    @Override // androidx.concurrent.futures.CallbackToFutureAdapter.Resolver
    public final Object attachCompleter(Completer completer) {
        // Valid only when the wrapped object is a CameraX.
        return CameraX.c((CameraX) this.j, completer);
    }

    @Override // androidx.camera.core.resolutionselector.ResolutionFilter
    public final List filter(List list, int i) {
        // The stored Size is the fixed input; the candidate list and the int come from the caller.
        return ImageAnalysis.d((Size) this.j, list, i);
    }

    @Override // androidx.camera.core.impl.ImageReaderProxy.OnImageAvailableListener
    public final void onImageAvailable(ImageReaderProxy imageReaderProxy) {
        MetadataImageReader.b((MetadataImageReader) this.j, imageReaderProxy);
    }

    @Override // androidx.camera.core.RotationProvider.Listener
    public final void onRotationChanged(int i) {
        ((UseCase) this.j).onProviderRotationChanged(i);
    }
}
