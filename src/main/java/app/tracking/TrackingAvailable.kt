/*
 * Store status carrying readable sessions, excluded names and unavailable namespaces.
 */
package app.tracking


internal data class TrackingAvailable(val sessions: ArrayList<NativeTrackingSession>, val excluded: List<String>, val unavailableNamespaces: List<String>) : StoreStatus
