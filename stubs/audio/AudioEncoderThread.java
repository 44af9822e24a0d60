// Stand-in for the record plugin's audio encoder (not served): only the members this code calls.
package audio;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import container.MediaContainer;

public class AudioEncoderThread {
    public interface ContainerFactory {
        MediaContainer open(int trackId);
    }

    public static class TrackType {
        public int trackId;
    }

    public MediaFormat format;
    public float bytesPerMicrosecond;
    public String codecName;
    public Looper looper;
    public ContainerFactory containerFactory;
    public TrackType type;
    public MediaCodec codec;
    public MediaContainer container;

    public void fail(Exception e) {}
}
