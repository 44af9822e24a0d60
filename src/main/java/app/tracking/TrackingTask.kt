/*
 * Packs several zero-argument callbacks into one Function0 class. A case index fixed at
 * construction picks the branch that invoke runs. Four untyped slots carry that branch's inputs,
 * and the branch casts them back to concrete types. The branches cover tracking captures, a
 * sign-out handover and a checkout confirmation that reply over a Flutter method channel, a
 * refused measurement share, calls forwarded to sync and camera code, and moving WorkManager work
 * to a foreground service. Callers must fill the slots in the order the chosen branch casts them,
 * or invoke throws a ClassCastException.
 */
package app.tracking

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.camera.camera2.adapter.CameraFactoryAdapter
import androidx.camera.camera2.adapter.CameraFactoryProvider
import androidx.camera.camera2.impl.CameraInteropStateCallbackRepository
import androidx.camera.camera2.pipe.core.DurationNs
import androidx.camera.core.impl.CameraThreadConfig
import androidx.work.impl.foreground.SystemForegroundService

import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService

import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlin.jvm.functions.Function0

import connect.DispatchTask
import app.ops.LambdaAdapter
import androidx.work.ForegroundInfo
import androidx.work.Logger
import app.tracking.storage.TrackingStorageHelper
import workcore.ForegroundProcessor
import androidx.work.impl.model.generationalId
import workutil.ForegroundUpdater
import workutil.WakeLockFactory
import androidx.work.impl.foreground.SystemForegroundDispatcher
import androidx.core.content.ContextCompat

import org.json.JSONObject

/**
 * All fields are set once in a constructor. Calling invoke again repeats the branch's side
 * effects.
 */
class TrackingTask : Function0<Any?> {

    /**
     * Values 0 to 7 have their own branches. Any other value, including a negative one, falls to
     * the foreground-work branch.
     */
    @JvmField
    val _caseIndex: Int

    /**
     * The slots have no fixed meaning. Depending on the case, the same slot may hold a service, a
     * storage bridge, a context or a worker wrapper.
     */
    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    @JvmField
    val third: Any?

    @JvmField
    val fourth: Any?

    constructor(
        service: PelneTecTrackingService,
        ownerKey: String?,
        details: JSONObject,
        extras: JSONObject,
    ) {
        // This typed constructor always builds case 1, the deadline-alarm capture.
        _caseIndex = 1
        first = service
        second = ownerKey
        third = details
        fourth = extras
    }

    /**
     * The parameter order is first, fourth, second, third, not slot order. For case 4 the call is
     * TrackingTask(storage, owner, guard, file, 4), so the File lands in third.
     */
    constructor(
        first: Any?,
        fourth: Any?,
        second: Any?,
        third: Any?,
        caseIndex: Int,
    ) {
        _caseIndex = caseIndex
        this.first = first
        this.fourth = fourth
        this.second = second
        this.third = third
    }

    // Each case index selects one of the callbacks that share this class.
    override fun invoke(): Any? = when (_caseIndex) {

        // Records a capture for the given session and owner key without comparing the key to the
        // service's current state.
        0 -> {
            val service = first as PelneTecTrackingService
            val credential = fourth as NativeTrackingSession
            val ownerKey = second as String
            val details = third as JSONObject
            CaptureRecorder(service, service.db).recordCapture(credential, ownerKey, details)
            Unit
        }

        1 -> {
            val service = first as PelneTecTrackingService
            val ownerKey = second as String?
            val details = third as JSONObject
            val extras = fourth as JSONObject
            val activeCredential = service.store.readCredentialOrNull("")
            // Captures only when a credential is stored, the caller's key is non-null, it equals
            // the service's owner key, and the session key of the stored credential matches it.
            // Any mismatch drops the alarm without a trace.
            if (activeCredential != null && ownerKey != null && ownerKey == service.ownerKey &&
                service.sessionKey(activeCredential) == ownerKey
            ) {
                // Owner state is updated before the capture, under the stored credential's key
                // rather than the caller's key.
                TrackingStorageHelper.updateOwnerState(service.db, activeCredential.toKey(), LambdaAdapter(extras, 7))
                CaptureRecorder(service, service.db).recordCapture(
                    activeCredential,
                    "deadline_alarm",
                    details,
                    extras,
                )
            }
            Unit
        }

        // Case 2 clears the owner's queue during sign-out. It records a critical health event when
        // clearing fails and replies through the bridge with the pending count and the cleared
        // flag.
        2 -> {
            val owner = first as Credentials
            val storage = fourth as TrackingBridge
            val request = second as SignOutTicket
            val result = third as MethodChannel.Result
            // Both values are kept in Ref holders so the delivery callback built at the end reads
            // their final values.
            val cleared = Ref.BooleanRef()
            cleared.element = true
            val pendingCount = Ref.IntRef()
            try {
                val hasUpload = NativeCredentials.isOwnerActive(owner.id())
                val db = storage.trackingStorage
                val transactions = storage.credentialStore
                val pendingPoints = db.countUnuploadedPoints(owner)
                // Pending work counts unuploaded points plus health events with no upload time.
                // For example, 3 points and 2 events give 5.
                val pendingWork = db.countRows("kf_tracking_health_events", "uploaded_at IS NULL", owner) + pendingPoints
                val hasHandover = storage.sessionStore.findOwnerCredentials(owner).second != null
                pendingCount.element = pendingWork
                // Any pending work, a stored handover credential or an active owner upload takes
                // handover mode 0 and then schedules an upload. Otherwise mode 1 is used.
                if (pendingWork > 0 || hasHandover || hasUpload) {
                    cleared.element = transactions.write(SignOutHandOver(request, transactions, 0)) as Boolean
                    if (!cleared.element) {
                        storage.trackingStorage.insertHealthEvent(
                            owner,
                            "queue_handover_recovery_pending",
                            "critical",
                            JSONObject().put("engine", "native_android_v1")
                                .put("pendingPointCount", pendingCount.element),
                        )
                    }
                    // The upload is scheduled even when the handover write returned false.
                    NativeCredentials.scheduleUpload(storage.appContext)
                } else {
                    cleared.element = transactions.write(SignOutHandOver(request, transactions, 1)) as Boolean
                    if (!cleared.element) {
                        storage.trackingStorage.insertHealthEvent(
                            owner,
                            "queue_handover_recovery_pending",
                            "critical",
                            JSONObject().put("engine", "native_android_v1")
                                .put("pendingPointCount", 0)
                                .put("reason", "zero_work_clear_failed"),
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception, including a failed cast of the write result, reports not cleared.
                // pendingCount keeps whatever was set before the failure, which is 0 if counting
                // threw.
                cleared.element = false
            }
            // The reply is a DispatchTask of case 3 holding the result, the count and the flag.
            storage.postReportDelivery(result, null) { DispatchTask(result, pendingCount, cleared, 3)() }
            Unit
        }

        // Case 3 confirms a checkout and replies through postConfirmationResult, even when steps
        // inside the try blocks fail.
        3 -> {
            val storage = first as TrackingBridge
            val appContext = storage.appContext
            val store = storage.sessionStore
            val arguments = fourth as Map<*, *>?
            val result = second as MethodChannel.Result
            val replied = third as AtomicBoolean
            // Names the step in progress, so a caught exception is reported with the step it came
            // from.
            var stage = "session_read"
            val errors = ArrayList<Any?>()
            var durable = false
            try {
                val owner = store.readCredentialOrNull("")?.toKey()
                val recordId = arguments?.get("attendanceRecordId") as? String
                val epoch = (arguments?.get("epoch") as? Number)?.toLong()
                val generation = (arguments?.get("generation") as? Number)?.toLong()
                // A missing owner, a blank record id, or a missing or non-numeric epoch or
                // generation skips every write and reports durable false with no error. For
                // example, an epoch sent as the string "5" is not a Number and is rejected.
                if (owner == null || recordId.isNullOrBlank() || epoch == null || generation == null) {
                    durable = false
                } else {
                    stage = "confirmation"
                    val transactions = storage.credentialStore
                    val storeNamespace = arguments?.get("storeNamespace") as? String
                    val marker = OperationTicket(owner, epoch, "checkout_pending", recordId, generation, null, storeNamespace)
                    // durable is the marker write's result, and later failures do not reset it.
                    durable = transactions.write(DispatchTask(transactions, marker, recordId, 5)) as Boolean
                    stage = "health_event"
                    // An insert result of -1 is raised as an exception, so it is reported under
                    // stage health_event.
                    if (storage.trackingStorage.insertHealthEvent(
                            owner,
                            "shift_checkout_confirmed",
                            "info",
                            JSONObject().put("engine", "native_android_v1")
                                .put("attendanceRecordId", recordId)
                                .put("source", "app")
                                .put("durable", durable),
                            recordId,
                        ) == -1L
                    ) {
                        throw IllegalStateException("shift_checkout_confirmed was not inserted")
                    }
                    stage = "recovery"
                    // Opens an uploader, asks for current states with an empty set, and closes it
                    // through use.
                    LocationUploader(appContext).use { it.currentStates(emptySet()) }
                }
            } catch (e: Exception) {
                errors.add(TrackingBridge.confirmationFailureMap(stage, e))
            }
            // Upload scheduling runs even when the confirmation was skipped or failed. Its own
            // failure is recorded under enqueue.
            try {
                NativeCredentials.scheduleUpload(appContext)
            } catch (e: Exception) {
                errors.add(TrackingBridge.confirmationFailureMap("enqueue", e))
            }
            // A failed state read gives a null lifecycle and adds a lifecycle_read error.
            val lifecycle = try {
                store.stateLabel()
            } catch (e: Exception) {
                errors.add(TrackingBridge.confirmationFailureMap("lifecycle_read", e))
                null
            }
            // Passes a copy of the errors list.
            storage.postConfirmationResult(result, replied, durable, lifecycle, errors.toList())
            Unit
        }

        // Case 4 handles a refused measurement share. It deletes the file, records a warning event
        // and releases the guard.
        4 -> {
            val storage = first as TrackingBridge
            val owner = fourth as Credentials
            val guard = second as MeasurementCallback
            val file = third as File
            try {
                // Delete errors are swallowed, and a false return is not checked.
                runCatching { file.delete() }
                try {
                    if (storage.trackingStorage.insertHealthEvent(
                            owner,
                            "measurement_share_refused",
                            "warning",
                            JSONObject().put("reason", "owner_changed_before_launch"),
                            null,
                        ) == -1L
                    ) {
                        throw IllegalStateException("measurement_share_refused was not inserted")
                    }
                } catch (e: Exception) {
                    // A failed insert is only logged, so the event can be lost while the release
                    // still runs.
                    Log.e("TrackingStorage", "measurement_share_refusal_persistence_failed", e)
                }
            } finally {
                // Runs whether the delete or the insert threw or not.
                guard.release()
            }
            Unit
        }

        // Cases 5 to 7 forward their slots, in the order first, fourth, second, third, and return
        // the callee's result from invoke.
        5 -> (first as TrackingSync).syncPoints(
            fourth as NativeTrackingSession,
            second as List<Nothing>,
            third as SyncState,
        )

        6 -> CameraFactoryAdapter.a(
            first as Context,
            fourth as CameraThreadConfig,
            second as CameraFactoryAdapter,
            third as CameraInteropStateCallbackRepository,
        )

        7 -> CameraFactoryProvider.a(
            first as CameraFactoryProvider,
            fourth as Context,
            second as CameraThreadConfig,
            third as DurationNs,
        )

        else -> {
            // Any other index moves a work item to a foreground service, then sends ACTION_NOTIFY
            // with its foreground info.
            val wrapper = first as ForegroundUpdater
            val workSpecId = fourth as UUID
            val foregroundInfo = second as ForegroundInfo
            val context = third as Context
            val id = workSpecId.toString()
            val workSpec = wrapper.workSpecDao.getWorkSpec(id)

            // Throws before any state changes when the spec no longer exists or has already
            // finished.
            if (workSpec == null || workSpec.state.isFinished) {
                throw IllegalStateException(
                    "Calls to setForegroundAsync() must complete before a ListenableWorker " +
                            "signals completion of work by returning an instance of Result."
                )
            }

            val processor = wrapper.processor as ForegroundProcessor
            // The pending map, the active map and the wake lock change only under foregroundLock,
            // so concurrent moves see a consistent view.
            synchronized(processor.foregroundLock) {
                Logger.get().debug(ForegroundProcessor.TAG, "Moving WorkSpec ($id) to the foreground")
                val workSpecInfo = processor.pendingInfo.remove(id)
                // Only a spec that is still pending is moved. If another call already removed it,
                // this block is skipped, but the notify intent below is still sent.
                if (workSpecInfo != null) {
                    // One wake lock is shared by all active foreground work. It is created and
                    // acquired only when none is held.
                    if (processor.wakeLock == null) {
                        val wakeLock = WakeLockFactory.newWakeLock(processor.context)
                        processor.wakeLock = wakeLock
                        wakeLock.acquire()
                    }
                    processor.active[id] = workSpecInfo

                    val generationalId = workSpecInfo.workSpec.generationalId()
                    val intent = SystemForegroundDispatcher.createStartForegroundIntent(
                        processor.context, generationalId, foregroundInfo
                    )
                    ContextCompat.startForegroundService(processor.context, intent)
                }
            }

            // The notify intent carries the notification, its id and service type, plus the spec's
            // id and generation.
            val spec = workSpec.generationalId()
            val intent = Intent(context, SystemForegroundService::class.java)
            intent.action = "ACTION_NOTIFY"
            intent.putExtra("KEY_NOTIFICATION_ID", foregroundInfo.notificationId)
            intent.putExtra("KEY_FOREGROUND_SERVICE_TYPE", foregroundInfo.foregroundServiceType)
            intent.putExtra("KEY_NOTIFICATION", foregroundInfo.notification)
            intent.putExtra("KEY_WORKSPEC_ID", spec.workSpecId)
            intent.putExtra("KEY_GENERATION", spec.generation)
            context.startService(intent)
            // Returns null, while the branches above return Unit or the forwarded result.
            null
        }
    }
}
