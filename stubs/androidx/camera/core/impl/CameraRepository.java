// Stand-in for CameraX's CameraRepository (not served): only the members this code calls.
package androidx.camera.core.impl;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public class CameraRepository {
    public static Object b(CameraRepository repository, Completer completer) {
        return null;
    }
}
