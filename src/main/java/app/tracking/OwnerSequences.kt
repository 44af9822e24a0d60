/*
 * Builds a LocationTag whose sequence is the shared global sequence plus the owner's counter, with
 * unknown owners counting as 0. For example, a counter of 3 and a global sequence of 10 give 13.
 * The two values are read separately, not as one atomic snapshot.
 */
package app.tracking

import location.LocationTag
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object OwnerSequences {
    internal val sequence = AtomicLong(0)
    internal val ownerCounters = ConcurrentHashMap<String, Long>()

    fun snapshotFor(ownerKey: String): LocationTag {
        val currentOwnerCounter = ownerCounters[ownerKey] ?: 0L
        val globalSequence = sequence.get()
        val ownerSequence = currentOwnerCounter + globalSequence
        return LocationTag(ownerSequence, ownerKey, 1)
    }
}
