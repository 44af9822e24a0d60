/*
 * Packs a deferred action and its three arguments into one function object: invoke casts first,
 * second and third to the types the chosen kind expects and runs that branch. Kinds 0 to 7 clean a
 * certificate chain, leave a job alert for the main activity, record capture settings for the
 * active tracking session, answer a Flutter method call, issue or confirm checkout tickets,
 * persist a pending checkout, or save segments. Any other kind unregisters a network callback.
 * When an argument's type does not match its kind, invoke throws ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package connect

import android.net.ConnectivityManager
import androidx.work.Logger
import app.ops.LambdaAdapter
import app.jobalert.JobAlertAction
import app.jobalert.AlertResources
import app.jobalert.JobAlertPayload
import com.pelnetec.pelnetec_mobile.jobalert.JobAlertActivity
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import io.flutter.plugin.common.MethodChannel
import app.tracking.storage.TrackingStorageHelper
import kotlin.jvm.internal.Ref
import androidx.work.Logger.tagWithPrefix
import okhttp3.Address
import okhttp3.CertificatePinner
import okhttp3.Handshake
import org.json.JSONArray
import org.json.JSONObject
import keys.PersistentMap
import app.tracking.CaptureSettingsSnapshot
import app.tracking.CredentialStore
import android.net.ConnectivityManager.NetworkCallback
import app.tracking.OperationTicket
import app.tracking.PendingCheckout
import app.tracking.Credentials
import app.tracking.DeviceState
import app.tracking.TrackingCoordinator
import app.tracking.NativeTrackingSession

/**
 * Runs one of several deferred actions, selected by [kind], on the three captured values.
 */
class DispatchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : () -> Any? {
    /**
     * The result depends on the branch: a cleaned certificate list, whatever issueTicket returns,
     * a Boolean, null, or Unit for branches that run only for effect.
     */
    override operator fun invoke(): Any? {
        return when (kind) {
            // Throws NullPointerException when the pinner has no chain cleaner; the handshake's
            // peer certificates are cleaned for the host of the address URL.
            0 -> (first as CertificatePinner).certificateChainCleaner!!.clean((second as Handshake).peerCertificates, (third as Address).url.host)
            1 -> {
                val activity = first as JobAlertActivity
                val payload = second as JobAlertPayload
                val action = third as JobAlertAction
                // isResumed is cleared before the main activity is started and this activity is
                // finished.
                activity.isResumed = false
                activity.startActivity(AlertResources.buildMainActivityIntent(activity, payload, action))
                activity.finish()
            }
            2 -> {
                val service = first as PelneTecTrackingService
                val session = second as NativeTrackingSession
                val settings = third as CaptureSettingsSnapshot
                // The event is recorded only when the key of the stored credential equals the
                // session's key; otherwise this branch does nothing.
                val active = service.store.readCredentialOrNull("")
                if (active?.toKey() == session.toKey()) {
                    // Severity is "info" when the settings are ready and "warning" otherwise, and
                    // the settings JSON gains priority, policy version and both step lists before
                    // it is inserted under the session key and attendance record.
                    service.db.insertHealthEvent(session.toKey(), "capture_settings", if (settings.isReady) "info" else "warning", settings.toJson().put("priority", "high").put("policyVersion", service.policy.policyVersion).put("requiredSteps", JSONArray(service.policy.survival.requiredSteps)).put("unsupportedRequiredSteps", JSONArray(service.policy.unsupportedRequiredSteps())), session.attendanceRecordId)
                    // Owner state is updated and the pending report sent only after the health
                    // event is written.
                    TrackingStorageHelper.updateOwnerState(service.db, session.toKey(), LambdaAdapter(settings, 6))
                    DeviceState.reportPending(service, service.db, session.toKey(), session.attendanceRecordId)
                }
                Unit
            }
            // Replies to the Flutter caller with the values the two refs hold when the task runs,
            // not when it was built.
            3 -> (first as MethodChannel.Result).success(mapOf("pendingPointCount" to (second as Ref.IntRef).element, "handedOver" to (third as Ref.BooleanRef).element))
            // The ticket comes from the owner-scoped checkout queue and carries the coordinator's
            // current epoch; second may be null.
            4 -> (first as TrackingCoordinator).credentialStore.forOwner(second as String?).checkoutQueue.issueTicket(third as Credentials, (first as TrackingCoordinator).epoch)
            5 -> {
                val coordinator = first as TrackingCoordinator
                val ticket = second as OperationTicket
                when {
                    // The checks run in order: a ticket from another epoch is rejected first, then
                    // one whose attendance record differs from third, and each rejection logs a
                    // stale write and yields false.
                    !coordinator.matchesEpoch(ticket) -> {
                        coordinator.logStaleWrite("confirmCheckout", ticket.epoch)
                        false
                    }
                    ticket.attendanceRecordId != third as String -> {
                        coordinator.logStaleWrite("confirmCheckout:record", ticket.epoch)
                        false
                    }
                    else -> coordinator.credentialStore.forOwner(ticket.storeNamespace).checkoutQueue.store.writeEntries(mapOf("shift_" + ticket.owner.toStorageKey() + "_confirmation" to third as String))
                }
            }
            6 -> {
                val coordinator = first as TrackingCoordinator
                val owner = second as Credentials
                val pending = third as PendingCheckout
                // When the coordinator says this owner needs a reset, the reset happens before the
                // pending checkout is written.
                if (coordinator.needsReset(owner)) coordinator.reset()
                // A single writeEntries call stores the pending checkout as a JSON string, sets
                // the status to checkout_pending and passes null for the cleared key; null
                // optional fields become JSONObject.NULL, so their keys stay in the JSON.
                val stored = coordinator.credentialStore.forOwner(pending.storeNamespace).checkoutQueue.store.writeEntries(mapOf(PersistentMap.pendingCheckoutKey(owner) to JSONObject().put("ownerKey", pending.ownerKey).put("attendanceRecordId", pending.attendanceRecordId).put("generation", pending.generation).put("lat", pending.lat).put("lng", pending.lng).put("photoUrl", pending.photoUrl ?: JSONObject.NULL).put("recordedAt", pending.recordedAt ?: JSONObject.NULL).put("storeNamespace", pending.storeNamespace ?: JSONObject.NULL).toString(), PersistentMap.statusKey(owner) to "checkout_pending", PersistentMap.clearedKey(owner) to null))
                // Only a successful write marks the owner pending and issues a ticket; a failed
                // write yields null.
                if (stored) { coordinator.markCheckoutPending(owner); coordinator.credentialStore.forOwner(pending.storeNamespace).checkoutQueue.issueTicket(owner, coordinator.epoch) } else null
            }
            7 -> {
                val store = first as CredentialStore
                val ownerKey = second as String
                val segments = third as ArrayList<*>
                // runCatching catches and drops any failure from forOwner or saveSegments, so the
                // task still returns Unit when the save fails.
                runCatching { store.forOwner(ownerKey).saveSegments(segments) }
                Unit
            }
            else -> {
                // This branch handles every kind outside 0 to 7, including negative values.
                val registered = first as Ref.BooleanRef
                val connectivityManager = second as ConnectivityManager
                val callback = third as NetworkCallback
                // The ref guards the call because unregisterNetworkCallback throws
                // IllegalArgumentException for a callback that is not registered.
                if (registered.element) {
                    Logger.get().debug(tagWithPrefix("WorkConstraintsTracker"), "NetworkRequestConstraintController unregister callback")
                    connectivityManager.unregisterNetworkCallback(callback)
                }
                Unit
            }
        }
    }
}
