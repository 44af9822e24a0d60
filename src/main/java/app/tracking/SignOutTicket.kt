/*
 * Holds an owner key together with its session generation and epoch.
 */
package app.tracking

internal data class SignOutTicket(
    @JvmField val ownerKey: String,
    @JvmField val sessionGeneration: Long,
    @JvmField val epoch: Long,
)
