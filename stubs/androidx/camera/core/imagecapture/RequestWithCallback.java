// Stand-in for CameraX's RequestWithCallback (not served): only the members this code calls.
package androidx.camera.core.imagecapture;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public class RequestWithCallback {
    public static Object a(RequestWithCallback request, Completer completer) { return null; }

    public static Object b(RequestWithCallback request, Completer completer) { return null; }
}
