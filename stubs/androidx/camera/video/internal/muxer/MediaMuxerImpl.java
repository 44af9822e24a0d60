// Stand-in for CameraX video's MediaMuxerImpl (not served): only the members this code calls.
package androidx.camera.video.internal.muxer;

import android.media.MediaFormat;

public class MediaMuxerImpl {
    public static Object b(MediaMuxerImpl impl, MediaFormat format) { return null; }
}
