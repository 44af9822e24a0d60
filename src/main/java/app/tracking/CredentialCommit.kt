package app.tracking

import app.tracking.storage.TrackingStorageHelper
import kotlin.concurrent.read
import org.json.JSONArray

/**
 * Writes refreshed tokens into [record]'s slot (active or drain) on the coordinator's executor.
 * Nothing is written once [stamp] is stale or the slot holds another owner.
 */
internal class CredentialCommit(
    private val coordinator: TrackingCoordinator,
    private val owner: Credentials,
    private val record: NativeTrackingSession,
    private val running: Boolean,
    private val fingerprint: String,
    private val accessToken: String,
    private val refreshToken: String,
    private val predecessors: List<String>,
    private val stamp: OwnerStamp,
) : () -> Boolean {
    override fun invoke(): Boolean {
        val store = coordinator.credentialStore
        if (!DbLocks.rwLock.read { TrackingStorageHelper.isStampCurrent(coordinator.db, stamp) }) return false
        val prefix = if (record.isDrainOnly) "drain_${owner.toStorageKey()}_" else ""
        if (store.readCredentialOrNull(prefix)?.ownerKey != owner) return false
        val values = mutableMapOf<String, String?>(
            prefix + "access_token" to accessToken,
            prefix + "refresh_token" to refreshToken,
            prefix + "refresh_predecessor" to record.refreshToken,
            prefix + "refresh_predecessors" to JSONArray(predecessors).toString(),
        )
        // A running session keeps its running flag through the token swap.
        if (running && prefix.isEmpty()) values["running_v2"] = "true"
        val written = store.writeAll(values)
        if (written) TrackingStorageHelper.updateOwnerState(coordinator.db, owner) { put("credentialFingerprint", fingerprint) }
        return written
    }
}
