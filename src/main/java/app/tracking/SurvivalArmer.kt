/*
 * Turns Play services removal tasks for the location and activity-transition wake-ups into
 * recorded armament state. armWhenReady attaches success, failure and cancellation listeners.
 * Failure, cancellation, a null task and an exception thrown while building the request all end in
 * reportArmFailure. That method stores the new armed flag and limits repeated failures of an
 * unchanged state to one per hour per token. It then writes a critical health event when the
 * owner-token check passes.
 */
package app.tracking

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.tracking.storage.TrackingStorageHelper
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task
import com.pelnetec.pelnetec_mobile.tracking.TrackingWakeReceiver
import org.json.JSONObject
import kotlin.concurrent.withLock

object SurvivalArmer {
    /**
     * The failure listeners record the opposite of enabled, so a failed attempt to disarm leaves
     * the armament recorded as armed.
     */
    fun <T> armWhenReady(context: Context, token: String, enabled: Boolean, task: Task<T>?) {
        val failed = !enabled
        // A null task records that same inverted state, with the failure no_task.
        task?.addOnSuccessListener(ArmAttempt(context, token, enabled))?.addOnFailureListener(ArmingCallback(context, token, failed))?.addOnCanceledListener(ArmingCallback(context, token, failed)) ?: reportArmFailure(context, token, failed, "no_task")
    }

    fun reportArmFailure(context: Context, token: String, enabled: Boolean, failure: String?) {
        // This value is read before setArmed, so the throttle below compares the old state with
        // the new one.
        val previous = context.applicationContext.getSharedPreferences("pelnetec_tracking_survival", Context.MODE_PRIVATE).getBoolean("armed_$token", false)
        DeviceState.setArmed(context, token, enabled)
        // With a null failure, only the state is recorded.
        if (failure == null) return
        // An unchanged state is reported at most once an hour per armament.
        if (previous == enabled) {
            val marker = "armament_failed_at_$token"; val prefs = context.applicationContext.getSharedPreferences("pelnetec_tracking_survival", Context.MODE_PRIVATE); val now = System.currentTimeMillis()
            // Example: a marker at 1,000,000 ms and now at 2,000,000 ms differ by 1,000,000, which
            // is under 3,600,000, so nothing is reported. A missing marker reads as 0, so the
            // first failure passes.
            if (now - prefs.getLong(marker, 0L) < 60L * 60L * 1000L) return
            // When the state changes, this block is skipped: the failure is reported without
            // checking or refreshing the marker.
            prefs.edit().putLong(marker, now).apply()
        }
        // Exceptions from the credential lookup or the event insert are dropped. By that point the
        // armed flag has already been stored.
        try {
            // With no credential, the generation, key and record id are all null.
            val credential = TrackingCoordinator.helpers.forContext(context).credentialStore.readCredentialOrNull("")
            TrackingDatabase(context, SecurePrefsProvider(context, 0)).use { db ->
                val generation = credential?.let { OwnerSequences.snapshotFor(it.toKey().toStorageKey()) }
                // The owner check and the insert run under one read lock, so no holder of the
                // write lock can interleave between them.
                DbLocks.rwLock.readLock().withLock { if (TrackingStorageHelper.isOwnerTokenCurrent(generation)) TrackingDatabase.insertHealthEvent(db, credential?.toKey(), "survival_armament_failed", "critical", JSONObject().put("engine", "native_android_v1").put("armament", token).put("failure", failure), credential?.attendanceRecordId) }
            }
        } catch (e: Exception) { }
    }

    fun removeLocationUpdates(context: Context) {
        // If building the request throws, the state is recorded as still armed, the same as a
        // failed removal task.
        try {
            // Removal finds the registration only when component, action and request code match
            // the registered PendingIntent. FLAG_MUTABLE is added on Android 12 and later.
            armWhenReady(context, "location_pending_intent", false, LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(PendingIntent.getBroadcast(context, 42021, Intent(context, TrackingWakeReceiver::class.java).setAction("com.pelnetec.pelnetec_mobile.tracking.WAKE_LOCATION"), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)))
        } catch (error: Exception) { reportArmFailure(context, "location_pending_intent", true, error.javaClass.simpleName) }
    }

    fun removeActivityTransitions(context: Context) {
        try {
            // Same request shape as the location removal, with its own action and request code
            // 42022.
            armWhenReady(context, "activity_transitions", false, ActivityRecognition.getClient(context).removeActivityTransitionUpdates(PendingIntent.getBroadcast(context, 42022, Intent(context, TrackingWakeReceiver::class.java).setAction("com.pelnetec.pelnetec_mobile.tracking.WAKE_ACTIVITY"), if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)))
        } catch (error: Exception) { reportArmFailure(context, "activity_transitions", true, error.javaClass.simpleName) }
    }
}
