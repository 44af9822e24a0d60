/*
 * Pairs an optional committed snapshot with an optional pending capture.
 */
package app.tracking


internal data class CaptureRevocation(
    val permit: CommittedSnapshot?,
    val pending: PendingCapture?,
)
