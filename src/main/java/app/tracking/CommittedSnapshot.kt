/*
 * Immutable data class that bundles owner credentials, record and session identifiers, generation
 * and revision counters, a namespace and an owner stamp taken together, so equality and copy cover
 * all nine fields at once.
 */
package app.tracking


internal data class CommittedSnapshot(
    val owner: Credentials,
    val attendanceRecordId: String,
    val authority: Active,
    val startGeneration: Long,
    val captureSessionId: String,
    val sessionGeneration: Long,
    val revocationRevision: Long,
    val namespace: String,
    val erasure: OwnerStamp,
) {
    /**
     * Replaces the generated text with one that prints every field in declaration order under the
     * label CapturePermit.
     */
    override fun toString(): String =
        "CapturePermit(owner=" + owner + ", attendanceRecordId=" + attendanceRecordId + ", authority=" + authority +
            ", startGeneration=" + startGeneration + ", captureSessionId=" + captureSessionId +
            ", sessionGeneration=" + sessionGeneration + ", revocationRevision=" + revocationRevision +
            ", namespace=" + namespace + ", erasure=" + erasure + ")"
}
