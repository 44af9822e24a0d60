/*
 * Records a refused owner with its generation and the reason.
 */
package app.tracking

data class Denied(
    override val generation: Long,
    val reason: String,
) : OwnerRecord
