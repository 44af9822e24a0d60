/*
 * Store-unavailable error carrying a fault kind and a timeout, defaulting 30 seconds.
 */
package app.tracking

class TrackingStoreUnavailableException @JvmOverloads constructor(@JvmField val fault: FaultKind, @JvmField val timeoutMillis: Long = 30_000L) :
    IllegalStateException("tracking store unavailable: $fault")
