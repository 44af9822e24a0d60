/*
 * Pairs a sign-out ticket with the credentials of its owner.
 */
package app.tracking

internal data class Present(
    val ticket: SignOutTicket,
    val owner: Credentials,
) : CollectResult
