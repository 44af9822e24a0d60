/*
 * Wraps a Credentials value as its owner, with data-class equality and copy.
 */
package app.tracking

internal data class Guarded(val owner: Credentials)
