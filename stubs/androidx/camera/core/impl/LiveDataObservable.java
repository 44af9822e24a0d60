// Stand-in for CameraX's LiveDataObservable (not served): only the members this code calls.
package androidx.camera.core.impl;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public class LiveDataObservable {
    public static Object c(LiveDataObservable observable, Completer completer) {
        return null;
    }
}
