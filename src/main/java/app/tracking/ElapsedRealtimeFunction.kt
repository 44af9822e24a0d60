/*
 * Supplies milliseconds since boot, including time spent asleep, as a function.
 */
package app.tracking

import android.os.SystemClock

internal object ElapsedRealtimeFunction : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
