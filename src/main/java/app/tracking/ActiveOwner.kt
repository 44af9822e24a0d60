package app.tracking

/** Facts of the active owner: the store generation, when the coordinator started, and the owner key. */
internal data class OwnerFacts(val storeGeneration: Long, val startedAtMs: Long, val ownerKey: String)

/** Reading the active owner found one. */
internal data class ActiveOwner(val facts: OwnerFacts, val owner: Credentials)

/** Reading the active owner found no active session. */
internal object NoActiveOwner

/** Reading the active owner failed with [fault]. */
internal data class OwnerReadFailed(val fault: FaultKind)
