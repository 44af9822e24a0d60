/*
 * Holds a damaged secure-store value with its time, reported flag and fault key, plus helpers that
 * measure and hash that value.
 */
package app.tracking

import java.security.MessageDigest

internal data class DamagedSecureStore(
    val value: String,
    val at: Long,
    val reported: Boolean,
    val faultKey: String
) {
    /**
     * Counts UTF-8 bytes, so "é" gives 2.
     */
    fun byteLength(): Int = value.toByteArray(Charsets.UTF_8).size
    fun sha256Hex(): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    fun historyRawKey(): String = "secure_store_history_raw_${sha256Hex()}"

    override fun toString(): String = "Damaged(value=$value, at=$at, reported=$reported, faultKey=$faultKey)"
}
