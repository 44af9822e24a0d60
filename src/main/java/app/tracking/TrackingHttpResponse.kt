/*
 * Holds a received HTTP response along with request metadata and helpers for status, headers and
 * server time.
 */
package app.tracking

internal data class TrackingHttpResponse(
    val code: Int,
    val bodyText: String,
    val headers: Map<String, String> = emptyMap(),
    val requestSentAtMs: Long? = null,
    val credentialFingerprint: String? = null,
    val authenticationRevision: String? = null,
    val authenticationResolution: ReadState = ReadState.INITIAL,
) {
    /**
     * The lookup ignores case, and if several keys match, the first in map order wins.
     */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value

    /**
     * Only 2xx codes count, so 204 is a success while 304 is not.
     */
    val isSuccess: Boolean get() = code in 200..299

    /** The server's Date header in epoch ms, or null when absent or unreadable. */
    val serverTimeMs: Long? get() = header("Date")?.let {
        runCatching { java.time.ZonedDateTime.parse(it, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() }.getOrNull()
    }
}
