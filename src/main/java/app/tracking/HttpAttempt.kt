/*
 * Mutable record of one HTTP attempt; size, status and failure can be filled in after it starts.
 */
package app.tracking

internal data class HttpAttempt @JvmOverloads constructor(
    val startedAtMs: Long,
    var bytes: Long = 0L,
    var status: Int = 0,
    var failure: String? = null,
) {
    override fun toString(): String =
        "TrackingHttpAttempt(startedAtMs=$startedAtMs, bytes=$bytes, status=$status, failure=$failure)"
}
