package app.tracking

/**
 * Why a session offer from Dart was refused. reason is the wire code in the reply.
 */
enum class RefreshFailure(val reason: String, val retryable: Boolean) {
    OFFER_REJECTED("offer_rejected", false),
    OPAQUE("opaque_token", false),
    OWNER_MISMATCH("owner_mismatch", false),
    UNTRUSTED_ORIGIN("untrusted_origin", false),
}
