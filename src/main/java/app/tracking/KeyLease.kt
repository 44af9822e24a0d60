package app.tracking

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.withLock

// Single-use lease on a cached owner entry; a repeated release neither
// decrements again nor fires the callback again.
class KeyLease(val ownerKey: String, val onRelease: () -> Unit) {
    val released = AtomicBoolean(false)

    fun release() {
        // Only the first call gets past this check.
        if (!released.compareAndSet(false, true)) return
        try {
            TrackingBridge.lock.withLock {
                val cache = TrackingBridge.sessionCache
                // If the entry is already gone nothing is decremented, but onRelease still runs.
                val counter = cache[ownerKey] as? java.util.concurrent.atomic.AtomicInteger ?: return@withLock
                // The entry is dropped only when its counter reaches zero and is still the mapped one.
                if (counter.decrementAndGet() <= 0) cache.remove(ownerKey, counter)
            }
        } finally {
            // Runs even if the cache update throws.
            onRelease.invoke()
        }
    }
}
