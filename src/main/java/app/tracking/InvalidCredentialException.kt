/*
 * Signals an invalid persisted credential format, keeping the offending key and the underlying
 * cause.
 */
package app.tracking

class InvalidCredentialException(val key: String, cause: Exception) : IllegalArgumentException("invalid persisted credential format at key $key", cause)
