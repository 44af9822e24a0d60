/*
 * Wraps a single Credentials owner in a data class that compares by value.
 */
package app.tracking

data class GuardUnwritable(val owner: Credentials)
