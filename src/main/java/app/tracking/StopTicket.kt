/*
 * Identifies a stop request by owner key, session generation and optional record id, and compares
 * tickets by value over all three fields. hashCode folds the fields with multiplier 31, counting a
 * null record id as 0, so equal tickets hash equally.
 */
package app.tracking

class StopTicket(
    val ownerKey: String,
    val sessionGeneration: Long,
    val recordId: String?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StopTicket) return false
        if (ownerKey != other.ownerKey) return false
        if (recordId != other.recordId) return false
        return sessionGeneration == other.sessionGeneration
    }

    override fun hashCode(): Int {
        var result = ownerKey.hashCode()
        result = result * 31 + (recordId?.hashCode() ?: 0)
        return result * 31 + sessionGeneration.hashCode()
    }

    override fun toString(): String =
        "StopTicket(ownerKey=$ownerKey, recordId=$recordId, sessionGeneration=$sessionGeneration)"
}
