/*
 * Holds a generation number together with an optional Active refresh value.
 */
package app.tracking


internal data class SaveClaim(
    val generation: Long,
    val refresh: Active?,
)
