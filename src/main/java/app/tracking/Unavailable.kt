/*
 * A FaultResult that carries only the observed fault kind.
 */
package app.tracking

internal data class Unavailable(
    val fault: FaultKind,
) : FaultResult
