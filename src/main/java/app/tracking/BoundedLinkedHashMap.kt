package app.tracking

/**
 * With accessOrder true, the least recently accessed entry is evicted first.
 */
class BoundedLinkedHashMap<K, V>(
    initialCapacity: Int,
    loadFactor: Float,
    accessOrder: Boolean
) : LinkedHashMap<K, V>(initialCapacity, loadFactor, accessOrder) {
    // Holds at most four entries; the eldest is dropped beyond that.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean = size > 4
}
