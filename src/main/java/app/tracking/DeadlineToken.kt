/*
 * Holds one armed deadline: its times, the token intents must match, and the owner's session key.
 */
package app.tracking

class DeadlineToken(
    val armedAtMs: Long,
    val deadlineMs: Long,
    val token: String?,
    sessionKey: String,
    val epoch: Long = 0L
) {
    val ownerKey = sessionKey
}
