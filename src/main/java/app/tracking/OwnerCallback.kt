/*
 * Runs one of two owner callbacks, chosen by the constructor that built it: the ticket-first
 * constructor sets kind 0 and the service-first constructor sets kind 1. Kind 0 writes a StoreTask
 * through the coordinator only when the ticket belongs to this owner and is drain-only, and
 * returns Unit. Kind 1 always writes a DispatchTask for the owner and returns the write's result
 * cast to OperationTicket.
 */
package app.tracking

import connect.DispatchTask

internal class OwnerCallback private constructor(
    private val kind: Int,
    private val service: LocationUploader,
    private val ticket: NativeTrackingSession,
) : Function1<Credentials, Any?> {
    constructor(
        ticket: NativeTrackingSession,
        service: LocationUploader,
    ) : this(0, service, ticket)

    constructor(
        service: LocationUploader,
        ticket: NativeTrackingSession,
    ) : this(1, service, ticket)

    override fun invoke(
        owner: Credentials,
    ): Any? {
        when (this.kind) {
            0 -> {
                if (this.ticket.toKey() == owner && this.ticket.isDrainOnly) {
                    val database = this.service.coordinator
                    val key = owner.toStorageKey()
                    val namespace = this.ticket.storeNamespace
                    database.write(StoreTask(database, namespace, key, 0))
                }
                return Unit
            }
            else -> {
                val database = this.service.coordinator
                val namespace = this.ticket.storeNamespace
                return database.write(DispatchTask(database, namespace, owner, 4)) as OperationTicket?
            }
        }
    }
}
