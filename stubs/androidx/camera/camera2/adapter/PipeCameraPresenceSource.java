// Stand-in for CameraX's camera2 PipeCameraPresenceSource (not served): only the members this code calls.
package androidx.camera.camera2.adapter;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public class PipeCameraPresenceSource {
    public static Object b(PipeCameraPresenceSource source, Completer completer) {
        return null;
    }
}
