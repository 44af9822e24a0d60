package lifecycle

import app.tracking.AckOutcome
import app.tracking.Credentials
import app.tracking.LifecycleState
import app.tracking.OperationTicket
import app.tracking.PendingCheckout
import app.tracking.ShiftLedger

/**
 * Moves one owner's check-out drain along after an upload pass and says where it stands. A
 * pending check-out is sent once the owner's queue is drained and its outcome applied to the ledger; a confirmation that arrived
 * on its own is taken up; a confirmed owner whose queue is empty is committed as drained and its
 * drain credentials are cleaned up.
 */
internal class LifecyclePlanner(
    private val ledger: ShiftLedger,
    private val pendingRows: (Any?) -> Any?,
    private val sendCheckout: (Credentials, PendingCheckout) -> AckOutcome,
    private val cleanUpDrained: (Credentials) -> Any?,
    private val applyOutcome: (Any?, Any?, Any?) -> Any?,
    private val issueTicket: (Credentials) -> Any?,
    private val commitDrained: (Any?) -> Any?,
    private val consumeConfirmation: (Any?) -> Any?,
    private val onFailure: (Any?, Any?) -> Any?,
) {
    /** [uploaded] is true when this pass flushed the owner's queue without failure. */
    fun decide(owner: Credentials, uploaded: Boolean): LifecycleState = try {
        plan(owner, uploaded)
    } catch (e: Exception) {
        // A failed step leaves the ledger as it was; the next pass tries again.
        onFailure(owner, e)
        LifecycleState.RETRY
    }

    private fun plan(owner: Credentials, uploaded: Boolean): LifecycleState {
        // No ticket means the owner has no lifecycle entry: plain tracking.
        var ticket = issueTicket(owner) as OperationTicket? ?: return LifecycleState.IDLE
        if (ticket.confirmationRecordId != null && ticket.lifecycle == "checkout_pending" &&
            consumeConfirmation(ticket) == true
        ) {
            ticket = issueTicket(owner) as OperationTicket? ?: return LifecycleState.IDLE
        }
        return when (ticket.lifecycle) {
            "drained" -> {
                cleanUpDrained(owner)
                LifecycleState.CONFIRMED
            }
            "checkout_confirmed" ->
                // Drained only once nothing of the owner is left to upload.
                if (uploaded && ((pendingRows(owner) as? Number)?.toLong() ?: 0L) == 0L &&
                    commitDrained(ticket) == true
                ) {
                    cleanUpDrained(owner)
                    LifecycleState.CONFIRMED
                } else {
                    LifecycleState.PROGRESSED
                }
            "checkout_pending" -> {
                val pending = ledger.pendingCheckout(owner) ?: return LifecycleState.RETRY
                // A check-out the server blocked is not sent again at the same generation.
                if (ledger.isSuspended(owner)) return LifecycleState.BLOCKED
                if (!uploaded || ((pendingRows(owner) as? Number)?.toLong() ?: 0L) != 0L) return LifecycleState.PROGRESSED
                val outcome = sendCheckout(owner, pending)
                if (outcome == AckOutcome.RETRY || applyOutcome(owner, pending, outcome) != true) {
                    LifecycleState.RETRY
                } else {
                    when (outcome) {
                        AckOutcome.CONFIRMED -> LifecycleState.PROGRESSED
                        AckOutcome.BLOCKED -> LifecycleState.BLOCKED
                        AckOutcome.ABANDON -> LifecycleState.ABANDONED
                        AckOutcome.RETRY -> LifecycleState.RETRY
                    }
                }
            }
            else -> LifecycleState.IDLE
        }
    }
}
