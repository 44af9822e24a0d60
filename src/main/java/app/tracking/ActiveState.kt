/*
 * Holds the current owner's credentials together with the record generation.
 */
package app.tracking

data class Active(
    val owner: Credentials,
    override val generation: Long,
) : OwnerRecord
