package app.tracking

/** Answers the start handshake StartTrackingTask waits on, keyed by its start id. */
object TrackingStartRegistry {
    /**
     * True only when a waiter still exists and this call completed it. An applied start completes
     * with no reason; a refused one without a reason counts as CLOSING_IN_PROGRESS.
     */
    fun complete(requestId: String?, applied: Boolean, blockReason: TrackingStopReason?): Boolean {
        if (requestId == null) return false
        val handshake = OnceResult.registry[requestId] as? OnceResult ?: return false
        return handshake.complete(if (applied) null else blockReason ?: TrackingStopReason.CLOSING_IN_PROGRESS)
    }
}
