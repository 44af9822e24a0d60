package app.tracking

/** Result of reading the credential store: TrackingAvailable or TrackingUnavailable. */
internal sealed interface StoreStatus
