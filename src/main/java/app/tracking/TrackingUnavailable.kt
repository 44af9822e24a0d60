/*
 * Store status recording the fault kind that kept the store unreadable, and its cause.
 */
package app.tracking

internal data class TrackingUnavailable(val fault: FaultKind, val cause: Exception) : StoreStatus
