package app.tracking

/**
 * A null or unmatched value maps to UNKNOWN. The first entry with an equal wireValue wins.
 */
fun trackingStatus(value: String?): LocationAccuracyState =
    LocationAccuracyState.entries.firstOrNull { it.wireValue == value }
        ?: LocationAccuracyState.UNKNOWN
