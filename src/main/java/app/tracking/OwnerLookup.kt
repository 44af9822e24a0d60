/*
 * Runs one of three lookups chosen by kind. Kind 0 counts un-uploaded rows for the credentials'
 * storage key. Kind 1, or any other kind, writes an OperationTask for the ticket through the
 * coordinator with mode 1 or 0 respectively, and returns its Boolean result.
 */
package app.tracking

import app.tracking.health.HealthUtils

internal class OwnerLookup(
    private val repository: LocationUploader,
    private val kind: Int,
) : Function1<Any?, Any?> {
    override fun invoke(
        input: Any?,
    ): Any? {
        when (this.kind) {
            0 -> {
                return repository.dbHelper.countUnuploaded(HealthUtils.storageKey(input as Credentials))
            }
            1 -> {
                val ticket = input as OperationTicket
                val database = repository.coordinator
                return database.write(OperationTask(database, ticket, 1)) as Boolean
            }
            else -> {
                val ticket = input as OperationTicket
                val database = repository.coordinator
                return database.write(OperationTask(database, ticket, 0)) as Boolean
            }
        }
    }
}
