/*
 * Reads, writes or removes one secure-preference entry, keyed by a fixed prefix plus the caller's
 * key, and returns a single-entry map.
 */
package app.tracking

internal class SecureStorageAccess(
    val sc: TrackingBridge,
    val mode: Int,
) : (String, String?) -> Map<String, Any?> {
    override fun invoke(key: String, value: String?): Map<String, Any?> {
        // Mode 0 reads, mode 1 writes, any other mode removes the prefixed entry.
        val prefs = sc.reporter.securePrefs(); val storageKey = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIHNlY3VyZSBzdG9yYWdlCg_" + key
        // If the entry is absent, the map holds a null value.
        if (mode == 0) return mapOf("value" to prefs.getString(storageKey, null))
        // A null value fails here. commit is synchronous, and its boolean result is returned as
        // durable.
        if (mode == 1) return mapOf("durable" to prefs.edit().putString(storageKey, value!!).commit())
        return mapOf("durable" to prefs.edit().remove(storageKey).commit())
    }
}
