/*
 * Exposes SystemClock.elapsedRealtime, a monotonic clock that keeps counting through sleep, as a
 * () -> Long.
 */
package app.tracking

import android.os.SystemClock

object ElapsedRealtimeSource : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
