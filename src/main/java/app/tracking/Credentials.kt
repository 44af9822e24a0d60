package app.tracking

import java.util.regex.Pattern

data class Credentials(val tenantId: String, val employeeId: String, val installationId: String) {
    /**
     * Sanitizing strips any "~", so it only ever separates parts: ids "a~b", "c", "d" give
     * "ab~c~d".
     */
    fun toStorageKey(): String = listOf(tenantId, employeeId, installationId).joinToString("~") { id ->
        sanitize(id)
    }

    /**
     * Prints as "QueueOwner" with the ids as given, not sanitized.
     */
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
