// Stand-in for the record plugin's encoder codec callback (not served): only the members this code calls.
package audio;

import android.media.MediaCodec;
import android.media.MediaFormat;

public class EncoderCallback extends MediaCodec.Callback {
    public EncoderCallback(AudioEncoderThread encoder) {}

    public void onInputBufferAvailable(MediaCodec codec, int index) {}

    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {}

    public void onError(MediaCodec codec, MediaCodec.CodecException e) {}

    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {}
}
