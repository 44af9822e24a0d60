/*
 * Sets the lifecycle and sample-writing contract for containers. Framing and the fragmented and
 * streamable flags default to unsupported or off unless an implementation overrides them.
 */
package container

import android.media.MediaCodec
import android.media.MediaFormat
import java.io.RandomAccessFile
import java.nio.ByteBuffer

interface MediaContainer {
    fun start()

    fun stop()

    fun release()

    fun addTrack(mediaFormat: MediaFormat): Int

    @Throws(Exception::class)
    fun writeSampleData(
        trackIndex: Int,
        buffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo,
    )

    fun isFragmented(): Boolean = false

    fun isStreamable(): Boolean = false

    fun wrapFrame(
        buffer: ByteBuffer,
        bufferInfo: MediaCodec.BufferInfo,
    ): ByteArray = throw NotImplementedError()

    companion object {
        // Opens the file read-write and truncates it to zero, so no bytes from an earlier file
        // remain.
        fun createFile(path: String): RandomAccessFile =
            RandomAccessFile(path, "rw").also {
                it.setLength(0)
            }
    }
}
