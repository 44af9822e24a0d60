// Stand-in for CameraX's AudioSource (not served): only the members this code calls.
package androidx.camera.video.internal.audio;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

public class AudioSource {
    public static Object a(AudioSource source, Completer completer) {
        return null;
    }
}
