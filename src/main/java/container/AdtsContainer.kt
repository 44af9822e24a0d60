/*
 * Frames AAC frames as ADTS for a single audio track, taking the header fields from the
 * constructor's sample rate, channel count and profile. The lifecycle methods enforce an order:
 * addTrack once before start, then writeSampleData only while started. wrapFrame has no state
 * checks and can be called at any time.
 */
package container

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

class AdtsContainer(
    private val sampleRate: Int,
    private val channelCount: Int,
    private val profile: Int,
) : MediaContainer {
    private var started = false
    private var trackIndex: Int = -1
    /**
     * The position in this table is the ADTS sampling-frequency index written into the header, so
     * 44100 maps to 4.
     */
    private val sampleRates =
        intArrayOf(
            96000,
            88200,
            64000,
            48000,
            44100,
            32000,
            24000,
            22050,
            16000,
            12000,
            11025,
            8000,
        )

    override fun start() {
        if (started) {
            throw IllegalStateException("Container already started")
        }
        started = true
    }

    override fun stop() {
        if (!started) {
            throw IllegalStateException("Container not started")
        }
        started = false
    }

    /**
     * Guarded because stop throws when the container is not started, so release works in either
     * state.
     */
    override fun release() {
        if (started) {
            stop()
        }
    }

    /**
     * Only one track is accepted and it is always numbered 0. The format is not read, because the
     * header comes from the constructor values.
     */
    override fun addTrack(mediaFormat: MediaFormat): Int {
        if (started) {
            throw IllegalStateException("Container already started")
        }
        if (trackIndex >= 0) {
            throw IllegalStateException("Track already added")
        }
        trackIndex = 0
        return trackIndex
    }

    override fun isStreamable(): Boolean = true

    override fun writeSampleData(
        trackIndex: Int,
        buffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo,
    ) {
        if (!started) {
            throw IllegalStateException("Container not started")
        }
        if (this.trackIndex < 0) {
            throw IllegalStateException("No track has been added")
        }
        if (this.trackIndex != trackIndex) {
            throw IllegalStateException("Invalid track: $trackIndex")
        }
    }

    override fun wrapFrame(
        buffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo,
    ): ByteArray {
        val size = buffer.remaining()
        // The frame-length field counts the 7 header bytes plus the payload and spans 13 bits
        // across bytes 3 to 5.
        val length = 7 + size
        val frequencyIndex = sampleRates.indexOf(sampleRate)
        // Example with profile 2, 44100 Hz, 2 channels and a 100-byte payload (length 107). Byte 2
        // = (1 shl 6) + (4 shl 2) + (2 shr 2) = 0x50, byte 3 = 0x80, byte 4 = 107 shr 3 = 0x0D and
        // byte 5 = (3 shl 5) + 0x1f = 0x7F.
        val headerBuffer =
            byteArrayOf(
                0xff.toByte(),
                0xf9.toByte(),
                (
                    ((profile - 1) shl 6) +
                        (frequencyIndex shl 2) +
                        (channelCount shr 2)
                ).toByte(),
                (((channelCount and 0x3) shl 6) + (length shr 11)).toByte(),
                ((length and 0x7ff) shr 3).toByte(),
                (((length and 7) shl 5) + 0x1f).toByte(),
                0xfc.toByte(),
            )
        val dataBuffer = ByteArray(size)
        buffer.get(dataBuffer, 0, size)
        // copyOf pads the 7-byte header with zeros up to the full frame length, and the payload
        // then fills offsets 7 onward.
        return headerBuffer.copyOf(length).apply {
            System.arraycopy(dataBuffer, 0, this, 7, size)
        }
    }
}
