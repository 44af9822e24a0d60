/*
 * Hashes the package name and six values that identify one credential into a single fingerprint
 * string.
 */
package app.tracking

import android.content.Context
import org.json.JSONArray
import java.security.MessageDigest

/** SHA-256 over the parts that identify one credential in this app, as lowercase hex. */
class CredentialFingerprint(context: Context) {
    private val packageName = context.packageName ?: ""

    fun compute(
        endpoint: String,
        tenantId: String,
        employeeId: String,
        accessToken: String,
        refreshToken: String,
        keyAlias: String,
    ): String {
        // Encoding the parts as a JSON array keeps their boundaries, so moving text from one part
        // to the next changes the hash. Each byte becomes two hex digits, 64 in all.
        val parts = JSONArray(listOf(packageName, endpoint, tenantId, employeeId, accessToken, refreshToken, keyAlias)).toString()
        return MessageDigest.getInstance("SHA-256").digest(parts.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
