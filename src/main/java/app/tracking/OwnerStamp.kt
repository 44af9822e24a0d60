/*
 * Pairs a credentials owner with a numeric epoch value.
 */
package app.tracking

internal class OwnerStamp(val owner: Credentials, val epoch: Long)
