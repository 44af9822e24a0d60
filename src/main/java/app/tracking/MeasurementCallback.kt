package app.tracking

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Ends one report delivery exactly once: complete() when the share sheet took the report,
 * release() when it was not delivered, which also removes the exported file.
 */
internal class MeasurementCallback(private val file: File) {
    private val ended = AtomicBoolean(false)

    fun complete() {
        ended.set(true)
    }

    fun release() {
        if (ended.compareAndSet(false, true)) file.delete()
    }
}
