package app.tracking

import app.tracking.CommittedSnapshot as CapturePermit

/**
 * Either part may be null when there is nothing of that kind.
 */
internal data class CaptureRevocation(
    val permit: CapturePermit?,
    val pending: PendingCapture?,
)
