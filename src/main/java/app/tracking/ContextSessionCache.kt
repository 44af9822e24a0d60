/*
 * Caches one TrackingDatabase per Context and evicts the oldest insertion once more than eight are
 * held.
 */
package app.tracking

import android.content.Context

internal class ContextSessionCache : LinkedHashMap<Context, TrackingDatabase>() {
    override fun removeEldestEntry(eldest: Map.Entry<Context, TrackingDatabase>): Boolean {
        if (size <= 8) {
            return false
        }
        // Clears the shared instance, under its lock, only if it is the database being closed.
        synchronized(TrackingDatabase.instanceLock) {
            if (TrackingDatabase.instance === eldest.value) TrackingDatabase.instance = null
        }
        // Errors from closing are ignored, so eviction still goes ahead.
        runCatching { eldest.value.close() }
        return true
    }
}
