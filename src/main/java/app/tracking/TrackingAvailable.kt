package app.tracking

/**
 * Readable-store result: the loaded sessions, with excluded entries and unavailable namespaces
 * kept as separate lists.
 */
internal data class Available(val sessions: ArrayList<StoredTrackingSession>, val excluded: List<String>, val unavailableNamespaces: List<String>) : StoreStatus
