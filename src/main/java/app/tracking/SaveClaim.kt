package app.tracking

import app.tracking.Active as HeldTicket

/**
 * Pairs a store generation with an optional held ticket.
 */
internal data class SaveClaim(
    val generation: Long,
    val refresh: HeldTicket?,
)
