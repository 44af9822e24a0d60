/*
 * Secure-store value with a timestamp and reported flag, plus hashing.
 */
package app.tracking

import java.security.MessageDigest

internal data class SecureStoreEntry(
    val value: String,
    val at: Long,
    val reported: Boolean
) {
    /**
     * Returns a copy with reported set; value and time are unchanged.
     */
    fun markReported(): SecureStoreEntry {
        return SecureStoreEntry(value, at, reported = true)
    }
    /**
     * Lowercase 64-character hex SHA-256 of the UTF-8 bytes.
     */
    fun sha256Hex(): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    override fun toString(): String = "Entry(value=$value, at=$at, reported=$reported)"
}
