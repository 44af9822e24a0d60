package app.tracking

/** An owner ticket of the credential store; its generation is the ticket's offset. */
interface OwnerRecord : OffsetProvider {
    val generation: Long

    override fun getOffsetMillis(): Long = generation
}
