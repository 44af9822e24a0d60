/*
 * Pairs a slot key with the exception recorded against it.
 */
package app.tracking

data class SlotFormatFault(val key: String, val cause: Exception)
