/*
 * Groups an owner's credentials with a record, generation, capture id, revision and location tag
 * into one value compared field by field.
 */
package app.tracking

import location.LocationTag

data class PendingCapture(val owner: Credentials, val record: String, val generation: Long, val captureId: String, val revision: Long, val erasure: LocationTag) {
    override fun toString(): String =
        "CaptureAdmission(owner=$owner, record=$record, generation=$generation, captureId=$captureId, " +
            "revision=$revision, erasure=$erasure)"
}
