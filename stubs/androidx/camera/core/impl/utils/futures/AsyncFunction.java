// Stand-in for CameraX's AsyncFunction (not served): only the members this code calls.
package androidx.camera.core.impl.utils.futures;

import com.google.common.util.concurrent.ListenableFuture;

public interface AsyncFunction<I, O> {
    ListenableFuture<O> apply(I input);
}
