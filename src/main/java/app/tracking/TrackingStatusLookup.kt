package app.tracking

/**
 * A null or unmatched value maps to UNKNOWN. The first entry with an equal wire value wins.
 */
fun trackingStatus(value: String?): LocationAccuracyState =
    LocationAccuracyState.entries.firstOrNull { it.wire == value }
        ?: LocationAccuracyState.UNKNOWN
