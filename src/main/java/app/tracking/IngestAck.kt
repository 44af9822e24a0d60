/*
 * Holds an ingest reply: stored UUIDs, rejected UUIDs with strings, and completeness.
 */
package app.tracking

data class IngestAck(
    val storedUuids: Set<String>,
    val rejectedUuids: Map<String, String>,
    val isComplete: Boolean,
    val incompleteReason: String?,
)
