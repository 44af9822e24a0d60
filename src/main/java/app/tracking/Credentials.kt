/*
 * Names a queue owner by tenant, employee and installation ids and derives one storage key from
 * them; every alias below delegates to toStorageKey.
 */
package app.tracking

import java.util.regex.Pattern

data class Credentials(val tenantId: String, val employeeId: String, val installationId: String) {
    /**
     * Sanitizing first keeps "~" out of each part, so ids "a b", "e_1" and "x" give "ab~e1~x".
     */
    fun toStorageKey(): String = listOf(tenantId, employeeId, installationId).joinToString("~") { id ->
        sanitize(id)
    }

    fun toKey(): String = toStorageKey()
    fun id(): String = toStorageKey()
    fun canonicalKey(): String = toStorageKey()
    val key: String get() = toStorageKey()
    val storageKey: String get() = toStorageKey()

    override fun toString(): String =
        "QueueOwner(tenantId=$tenantId, employeeId=$employeeId, installationId=$installationId)"

    companion object {
        // Strips every character that is not an ASCII letter, digit or hyphen.
        @JvmStatic
        fun sanitize(id: String): String {
            val disallowed = Pattern.compile("[^A-Za-z0-9-]")
            return disallowed.matcher(id).replaceAll("")
        }
    }
}
