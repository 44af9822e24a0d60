package app.tracking

import app.tracking.storage.TrackingStorageHelper

/**
 * Helper result that carries only the fault kind.
 */
internal data class Unavailable(
    val fault: FaultKind,
) : TrackingStorageHelper()
