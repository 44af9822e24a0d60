package app.tracking

/**
 * Data class equality compares owner, session generation and epoch together.
 */
internal data class SignOutTicket(
    val ownerKey: String,
    val sessionGeneration: Long,
    val epoch: Long,
)
