// Stand-in for CameraX video's Media3MuxerImpl (not served): only the members this code calls.
package androidx.camera.video.internal.muxer;

import android.media.MediaFormat;

public class Media3MuxerImpl {
    public static Object c(Media3MuxerImpl impl, MediaFormat format) { return null; }
}
