/*
 * Wraps one of three backends chosen by constructor: a StoreAccess holding the namespace record,
 * an in-memory map of namespace states, or a fused location client. Each method casts source to
 * the type it needs, so calling a method that belongs to another constructor throws
 * ClassCastException. The namespace record is a JSON object under one key; readNamespaceState
 * parses and checks it, and confirmNamespace uses that read as a compare-and-set guard before
 * writing.
 */
package app.tracking

import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException

internal class TrackingStore {
    // A StoreAccess, a namespace status map or a location client, depending on the constructor used.
    val source: Any

    constructor(prefs: StoreAccess) {
        source = prefs
    }

    constructor() {
        source = LinkedHashMap<String, LifecycleState>()
    }

    constructor(client: FusedLocationProviderClient) {
        source = client
    }

    fun confirmNamespace(expected: StoreView, desired: StoreView): Boolean {
        val prefs = source as StoreAccess
        // Relies on StoreView equality; any change since the caller's read returns false without
        // writing.
        if (readNamespaceState() != expected) return false
        val json = desired.toJson()
        // The write counts only if it reports success and reading back gives the same JSON text.
        if (prefs.writeAll(mapOf("secure_store_namespaces_v1" to json)) &&
            prefs.getString("secure_store_namespaces_v1") == json
        ) return true
        // Put the previous state back when the write could not be verified.
        prefs.writeAll(mapOf("secure_store_namespaces_v1" to expected.toJson()))
        return false
    }

    @Suppress("UNCHECKED_CAST")
    fun blockedNamespaces(): Set<String> {
        return (source as LinkedHashMap<String, LifecycleState>)
            .filterValues { it == LifecycleState.BLOCKED }
            .keys
            .toSet()
    }

    fun readNamespaceState(): StoreView {
        // No record yet means a default active descriptor with nothing retained, pending or
        // retiring, at revision 0.
        val raw = (source as StoreAccess).getString("secure_store_namespaces_v1")
            ?: return StoreView(StoreDescriptor.DEFAULT, emptyList(), null, 0, false, emptyList())
        return try {
            val json = JSONObject(raw)
            val retainedJson = json.getJSONArray("retained")
            val pendingValue = json.get("pending")
            val pending = if (pendingValue == JSONObject.NULL) null
                else StoreDescriptor.fromJson(pendingValue as? JSONObject ?: throw IllegalArgumentException("invalid pending namespace"))
            val revisionValue = json.get("revision")
            // Only integral revisions pass; a fractional number fails here.
            require(revisionValue is Int || revisionValue is Long)
            // Records without creationStarted fall back to whether pending is set.
            val creationStartedValue = if (json.has("creationStarted")) json.get("creationStarted") else (pending != null)
            require(creationStartedValue is Boolean)
            val retiringJson = if (json.has("retiring")) json.getJSONArray("retiring") else JSONArray()
            val state = StoreView(
                StoreDescriptor.fromJson(json.getJSONObject("active")),
                (0 until retainedJson.length()).map { StoreDescriptor.fromJson(retainedJson.getJSONObject(it)) },
                pending,
                (revisionValue as Number).toLong(),
                creationStartedValue as Boolean,
                (0 until retiringJson.length()).map { StoreDescriptor.fromJson(retiringJson.getJSONObject(it)) },
            )
            // Active, retained and pending must all differ, and the next lines require unique
            // prefs names and aliases and a duplicate-free retiring list drawn from retained.
            require(state.revision >= 0 && !state.retained.contains(state.active) && state.pending != state.active && !state.retained.contains(state.pending))
            val all = state.retained + listOfNotNull(state.active, state.pending)
            require(all.map { it.prefsName }.distinct().size == all.size)
            require(all.map { it.alias }.distinct().size == all.size)
            require(state.retiring.distinct() == state.retiring && state.retained.containsAll(state.retiring))
            state
        } catch (e: Exception) {
            throw TrackingStoreUnavailableException(FaultKind.UNKNOWN)
        }
    }

    fun recordResults(results: Map<String, LifecycleState>) {
        // A later value replaces the earlier state for the same key, which keeps its original
        // insertion position.
        for ((key, value) in results) {
            @Suppress("UNCHECKED_CAST")
            (source as LinkedHashMap<String, LifecycleState>)[key] = value
        }
    }

    fun requestLocationUpdates(
        request: LocationRequest,
        callback: LocationCallback,
        onStarted: () -> Unit,
        onFailure: (Exception) -> Unit,
    ) {
        // Updates are delivered on the main looper; a synchronous SecurityException, as thrown
        // without location permission, reaches onFailure just like an asynchronous failure or
        // cancellation.
        try {
            (source as FusedLocationProviderClient)
                .requestLocationUpdates(request, callback, Looper.getMainLooper())
                .addOnSuccessListener { onStarted() }
                .addOnFailureListener { onFailure(it) }
                .addOnCanceledListener { onFailure(CancellationException()) }
        } catch (e: SecurityException) {
            onFailure(e)
        }
    }
}
