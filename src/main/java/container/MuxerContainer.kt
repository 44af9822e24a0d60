/*
 * Wraps a MediaMuxer that is created lazily on the first addTrack. The lifecycle runs one way
 * only: after stop, the calls to start, addTrack and writeSampleData all return without effect, so
 * the container cannot be restarted.
 */
package container

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

class MuxerContainer(
    private val format: Int,
    private val path: String,
    private val fragmented: Boolean,
) : MediaContainer {
    private var muxer: MediaMuxer? = null

    private var started = false
    private var stopped = false

    override fun start() {
        if (started || stopped) {
            return
        }

        started = true
        // If no track was added, the muxer is still null, so started is set without starting
        // anything.
        muxer?.start()
    }

    override fun stop() {
        if (!started || stopped) {
            return
        }

        started = false
        stopped = true
        muxer?.stop()
    }

    override fun release() {
        try {
            stop()
        } finally {
            muxer?.release()
            muxer = null
        }
    }

    override fun addTrack(mediaFormat: MediaFormat): Int {
        if (started || stopped) {
            // Returning -1 means the track was refused because the muxer is already running or has
            // finished.
            return -1
        }

        if (muxer == null) {
            muxer = MediaMuxer(path, this.format)
        }

        return muxer!!.addTrack(mediaFormat)
    }

    override fun writeSampleData(
        trackIndex: Int,
        buffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo,
    ) {
        if (!started || stopped) {
            return
        }
        muxer?.writeSampleData(trackIndex, buffer, bufferInfo)
    }

    override fun isFragmented(): Boolean = fragmented
}
