package app.tracking

/**
 * The timeout defaults to 30 seconds, and Java callers get a one-argument overload.
 */
class TrackingStoreUnavailableException @JvmOverloads constructor(val fault: FaultKind, val timeoutMillis: Long = 30_000L) :
    IllegalStateException("tracking store unavailable: $fault")
