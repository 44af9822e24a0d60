package app.tracking

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock

/** Owners with work in flight in this process, counted per owner key under activeOwnersLock. */
internal object SessionRegistry {
    val activeOwnersLock = ReentrantLock()
    val activeOwnerCounts = HashMap<String, AtomicInteger>()
}
