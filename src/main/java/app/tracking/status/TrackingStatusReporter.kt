package app.tracking.status

import app.tracking.NativeTrackingSession
import java.security.MessageDigest

internal object TrackingStatusReporter {
    /** Fingerprint of the credential a request went out with: origin, owner and both tokens. */
    fun credentialFingerprint(session: NativeTrackingSession): String {
        val text = listOf(session.apiBaseUrl.trimEnd('/'), session.tenantId, session.employeeId, session.accessToken, session.refreshToken)
            .joinToString("\n")
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
