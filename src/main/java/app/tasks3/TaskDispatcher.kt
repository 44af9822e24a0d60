/*
 * Wraps many unrelated deferred actions in one Runnable. The caller stores up to four untyped
 * arguments plus a case number, and run() casts those arguments back to the types that case
 * expects before doing its work. The cases reply to Flutter method-channel calls about tracking
 * sessions, flush tracked points under a wake lock, write session metadata files, hand events to a
 * transport backend, forward CameraX capture and surface-processor calls, and reschedule
 * WorkManager work. Instances share no state, and each object holds only what its one case needs.
 * The four fields must therefore be filled in the order the chosen case reads them, or run()
 * throws ClassCastException when it executes.
 */
package app.tasks3

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.util.Log
import androidx.camera.camera2.adapter.CaptureResultAdapter
import androidx.camera.camera2.impl.CameraCallbackMap
import androidx.camera.camera2.pipe.RequestMetadata
import androidx.camera.core.DynamicRange
import androidx.camera.core.ImageCapture
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.CameraCaptureFailure
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.work.impl.WorkDatabase
import app.io.CloseUtils
import metadata.MetadataWriter
import androidx.work.impl.model.WorkGenerationalId
import kotlin.jvm.internal.Ref
import app.runtime.ScheduleTask
import androidx.work.impl.Scheduler
import androidx.work.impl.Schedulers
import app.tracking.storage.TrackingStorageHelper
import androidx.work.Configuration
import app.tracking.NativeTrackingSession
import app.tracking.NativeCredentials
import app.tracking.OwnerStamp
import app.tracking.RefreshException
import app.tracking.RequestGate
import app.tracking.SaveOutcome
import app.tracking.TrackingServiceAction
import app.tracking.TrackingBridge
import app.tracking.TrackingStopReason
import app.tracking.WakeLockDeadline
import app.transport.TransportRuntime
import app.transport.backendimpl.TransportBackend
import app.transport.callback.ResultCallback
import app.transport.context.EventPayload
import app.transport.context.TransportContext
import app.transport.store.WorkScheduler
import app.usermeta.RolloutsHolder
import com.google.android.gms.tasks.TaskCompletionSource
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicMarkableReference

/** Runs one of several deferred actions; [caseId] selects which one. */
class TaskDispatcher(
    @JvmField val target: Any?,
    @JvmField val tag: Any?,
    @JvmField val request: Any?,
    @JvmField val callback: Any?,
    @JvmField val caseId: Int,
) : Runnable {

    /**
     * Builds a case 1 task and reorders its arguments on the way: sessionKey goes into tag and
     * session into request, which is what case 1 reads back, while flag is dropped.
     */
    internal constructor(
        service: PelneTecTrackingService,
        @Suppress("UNUSED_PARAMETER") flag: Boolean,
        session: NativeTrackingSession,
        sessionKey: String,
        wakeLock: WakeLockDeadline,
    ) : this(service, sessionKey, session, wakeLock, 1)

    /**
     * Builds a case 14 task: appName lands in tag and options in request, the reverse of the
     * parameter order, because case 14 reads them that way.
     */
    constructor(
        plugin: FlutterFirebaseCorePlugin,
        options: GeneratedAndroidFirebaseCore.CoreFirebaseOptions,
        appName: String,
        taskCompletionSource: TaskCompletionSource<*>,
    ) : this(plugin, appName, options, taskCompletionSource, 14)

    /**
     * Selects the action by caseId; any value outside 0 to 14 does not fail but falls through to
     * the WorkManager rescheduling branch at the end.
     */
    override fun run() {
        when (caseId) {
            0 -> {
                run {
                    // Case 0 reports an error on the listener's result: tag is the error code,
                    // request an optional message, and callback is passed on uncast as the error
                    // details.
                    val logger = target as plugin.callbacks.ResultFailureListener
                    val errorCode = tag as String
                    val errorMessage = request as String?
                    logger.result.error(errorCode, errorMessage, callback)
                }
            }

            1 -> {
                run {
                    // Case 1 flushes a session's pending points; whatever the outcome, the finally
                    // block releases the wake lock and its lease, so a failed flush cannot leave
                    // the service holding the lock.
                    val outerThis = target as PelneTecTrackingService
                    val activeSession = request as NativeTrackingSession
                    val trackingSessionKey = tag as String
                    val wakeLock = callback as WakeLockDeadline

                    // An unreadable owner epoch falls back to -1.
                    val ownerStampOrNull = runCatching {
                        // The stamp is read before the flush starts, so the retry policy in the
                        // catch block receives the owner state as it stood when this attempt
                        // began.
                        TrackingStorageHelper.ownerStamp(
                            outerThis.db,
                            activeSession.toKey(),
                        )
                    }.getOrElse {
                        OwnerStamp(activeSession.toKey(), -1L)
                    }
                    try {
                        outerThis.flushPendingPoints(
                            activeSession,
                            trackingSessionKey,
                        )
                    } catch (error: Exception) {
                        // Any exception from the flush applies the upload retry policy with the
                        // stamp read above, passing null and false as given, and then schedules a
                        // fresh upload for the service.
                        RequestGate.applyRetryPolicy(
                            outerThis.db,
                            activeSession.toKey(),
                            outerThis.policy.upload,
                            null,
                            false,
                            ownerStampOrNull,
                        )
                        NativeCredentials.scheduleUpload(outerThis)
                    } finally {
                        // Order matters here: the lock is closed, its lease entry removed and the
                        // pending flag cleared before action 7 is posted, so that action already
                        // sees no location request pending.
                        wakeLock.close()
                        outerThis.attemptLeases.remove(wakeLock)
                        outerThis.locationRequestPending.set(false)
                        outerThis.runOnEventExecutor(TrackingServiceAction(outerThis, 7))
                    }
                }
            }

            2 -> {
                run {
                    val error = target as RefreshException
                    val result = tag as MethodChannel.Result
                    // Case 2 answers a start call that failed during refresh: started is false,
                    // and the reason and retryable values come from the exception's failure.
                    // request and callback are Ref holders read through element at run time, so
                    // the reply uses whatever the caller last stored in them.
                    TrackingBridge.replySessionState(
                        result,
                        (request as Ref.BooleanRef).element,
                        (callback as Ref.ObjectRef<*>).element,
                        mapOf(
                            Pair("started", false),
                            Pair("failure", error.failure.reason),
                            Pair("retryable", error.failure.retryable),
                        ),
                    )
                }
            }

            3 -> {
                run {
                    val persistenceError = target as SaveOutcome
                    val result = tag as MethodChannel.Result
                    // Case 3 replies the same way for a failed save; the failure text is the enum
                    // constant's name lowercased under Locale.ROOT, so a constant ABC_DEF becomes
                    // abc_def on every device locale.
                    TrackingBridge.replySessionState(
                        result,
                        (request as Ref.BooleanRef).element,
                        (callback as Ref.ObjectRef<*>).element,
                        mapOf(
                            Pair("started", false),
                            Pair("failure", persistenceError.name.lowercase(Locale.ROOT)),
                        ),
                    )
                }
            }

            4 -> {
                run {
                    val failure = target as TrackingStopReason?
                    val result = tag as MethodChannel.Result
                    // Only the two location reasons map to a required step; any other reason gives
                    // null, and so does a null reason.
                    val requiredStep = when (failure) {
                        TrackingStopReason.LOCATION_ACCURACY -> "locationAccuracy"
                        TrackingStopReason.PRECISE_LOCATION -> "preciseLocation"
                        else -> null
                    }
                    // A null failure means success: started is true while failure and requiredStep
                    // are both null.
                    TrackingBridge.replySessionState(
                        result,
                        (request as Ref.BooleanRef).element,
                        (callback as Ref.ObjectRef<*>).element,
                        mapOf(
                            Pair("started", failure == null),
                            Pair("failure", failure?.name?.lowercase(Locale.ROOT)),
                            Pair("requiredStep", requiredStep),
                        ),
                    )
                }
            }

            5 -> {
                @Suppress("UNCHECKED_CAST")
                run {
                    // Case 5 writes one session's metadata files from the holder's state: the user
                    // id, then custom keys, then rollouts, each part only when it has content.
                    val outerThis = target as RolloutsHolder
                    val sessionId = tag as String
                    val customKeys = request as Map<*, *>
                    val rollouts = callback as List<*>
                    val fileStore = outerThis.store as MetadataWriter
                    val userIdRef = outerThis.userIdRef as AtomicMarkableReference<String?>

                    // The user id is written only when the reference is set; the mark of the
                    // AtomicMarkableReference is not read here.
                    if (userIdRef.reference != null) {
                        fileStore.writeUserId(sessionId, userIdRef.reference as String)
                    }
                    if (customKeys.isNotEmpty()) {
                        // An empty key map skips this call entirely, so whatever keys file the
                        // session already has is left untouched.
                        fileStore.writeKeys(sessionId, uncheckedCast(customKeys), false)
                    }
                    if (rollouts.isNotEmpty()) {
                        val file = fileStore.files.sessionFile(sessionId, "rollouts-state")
                        if (rollouts.isEmpty()) {
                            MetadataWriter.deleteWithReason(
                                file,
                                "Rollout state is empty for session: $sessionId",
                            )
                        } else {
                            var writer: BufferedWriter? = null
                            try {
                                // The JSON is built before the file is opened; if building or
                                // writing fails, the catch logs a warning and deletes the file, so
                                // no partially written rollout state remains.
                                val json = MetadataWriter.rolloutsToJson(uncheckedCast(rollouts))
                                writer = BufferedWriter(
                                    OutputStreamWriter(FileOutputStream(file), MetadataWriter.CHARSET),
                                )
                                writer.write(json)
                                writer.flush()
                            } catch (e: Exception) {
                                Log.w("FirebaseCrashlytics", "Error serializing rollouts state.", e)
                                MetadataWriter.deleteQuietly(file)
                            } finally {
                                // Closing happens in finally, so the stream is released on both
                                // the success path and the failure path.
                                CloseUtils.closeOrLog(writer, "Failed to close rollouts state file.")
                            }
                        }
                    }
                }
            }

            6 -> {
                run {
                    // Case 6 hands an event to the backend named by the context's backendName and
                    // reports the outcome through the callback: an IllegalArgumentException when
                    // no backend is registered, null after scheduling, or the caught exception.
                    val logRequest = target as TransportRuntime
                    val uploadResult = tag as TransportContext
                    val transportName = uploadResult.backendName
                    val result = request as ResultCallback
                    val sessionKey = callback as EventPayload
                    val logger = TransportRuntime.LOGGER
                    try {
                        val backend = logRequest.backendRegistry.get(transportName)
                        if (backend == null) {
                            val errorMsg =
                                "Transport backend '" + transportName + "' is not registered"
                            logger.warning(errorMsg)
                            result.complete(IllegalArgumentException(errorMsg))
                        } else {
                            // The backend prepares the payload first; the prepared event is then
                            // wrapped in a ScheduleTask, built with 4 as it stands, and run inside
                            // the guard's critical section.
                            val preparedEvent = (backend as TransportBackend).prepare(sessionKey)
                            val guard = logRequest.guard
                            val task = ScheduleTask(
                                logRequest,
                                uploadResult,
                                preparedEvent,
                                4,
                            )
                            (guard as WorkScheduler).runCriticalSection(task)
                            // Success is reported only after the critical section returns, so an
                            // exception thrown inside it reaches the catch below instead.
                            result.complete(null)
                        }
                    } catch (e: Exception) {
                        logger.warning("Error scheduling event " + e.message)
                        result.complete(e)
                    }
                }
            }

            7 -> {
                run {
                    // Cases 7 to 10 forward capture events unchanged to static helpers on
                    // CameraCallbackMap. Cases 7 and 8 accept a null capture callback, while in 9
                    // and 10 a null callback makes the non-null cast throw.
                    val captureCallback = target as CameraCaptureCallback?
                    val cameraCaptureSession = tag as CameraCaptureSession
                    val captureRequest = request as CaptureRequest
                    val totalCaptureResult = callback as TotalCaptureResult
                    CameraCallbackMap.l(
                        captureCallback,
                        cameraCaptureSession,
                        captureRequest,
                        totalCaptureResult,
                    )
                }
            }

            8 -> {
                run {
                    val captureCallback = target as CameraCaptureCallback?
                    val cameraCallbackMap = tag as CameraCallbackMap
                    // Case 8 mirrors case 7, but it takes camera-pipe request metadata and a
                    // result adapter instead of the framework session, request and result.
                    val requestMetadata = request as RequestMetadata
                    val captureResultAdapter = callback as CaptureResultAdapter
                    CameraCallbackMap.d(
                        captureCallback,
                        cameraCallbackMap,
                        requestMetadata,
                        captureResultAdapter,
                    )
                }
            }

            9 -> {
                run {
                    val captureCallback = target as CameraCaptureCallback
                    val cameraCaptureSession = tag as CameraCaptureSession
                    val captureRequest = request as CaptureRequest
                    // Case 9 carries the framework CaptureFailure for a session and request.
                    val captureFailure = callback as CaptureFailure
                    CameraCallbackMap.e(
                        captureCallback,
                        cameraCaptureSession,
                        captureRequest,
                        captureFailure,
                    )
                }
            }

            10 -> {
                run {
                    val captureCallback = target as CameraCaptureCallback
                    val cameraCallbackMap = tag as CameraCallbackMap
                    val requestMetadata = request as RequestMetadata
                    // Case 10 is the failure counterpart of case 8, carrying a
                    // CameraCaptureFailure alongside the request metadata.
                    val captureFailure = callback as CameraCaptureFailure
                    CameraCallbackMap.f(
                        captureCallback,
                        cameraCallbackMap,
                        requestMetadata,
                        captureFailure,
                    )
                }
            }

            11 -> {
                run {
                    // Case 11 passes the image capture, its output options, the executor and the
                    // saved-image callback straight through, in that order.
                    val imageCapture = target as ImageCapture
                    val outputFileOptions = tag as ImageCapture.OutputFileOptions
                    val executor = request as Executor
                    val savedCallback = callback as ImageCapture.OnImageSavedCallback
                    ImageCapture.f(imageCapture, outputFileOptions, executor, savedCallback)
                }
            }

            12 -> {
                run {
                    // Cases 12 and 13 pass a processor, a dynamic range, a map and the raw
                    // callback value. Generic type arguments are erased, so the unchecked casts of
                    // the map and the callback always succeed here, and a wrong element type would
                    // surface only inside the helper.
                    val processor = target as DefaultSurfaceProcessor
                    val dynamicRange = tag as DynamicRange
                    val configMap = request as Map<*, *>
                    DefaultSurfaceProcessor.d(
                        processor,
                        dynamicRange,
                        uncheckedCast(configMap),
                        uncheckedCast(callback),
                    )
                }
            }

            13 -> {
                run {
                    val processor = target as DualSurfaceProcessor
                    val dynamicRange = tag as DynamicRange
                    val configMap = request as Map<*, *>
                    DualSurfaceProcessor.h(
                        processor,
                        dynamicRange,
                        uncheckedCast(configMap),
                        uncheckedCast(callback),
                    )
                }
            }

            14 -> {
                run {
                    // Case 14 reads appName from tag and options from request, matching the
                    // secondary constructor; both options and the completion source may be null at
                    // this point.
                    val outerThis = target as FlutterFirebaseCorePlugin
                    val options = request as GeneratedAndroidFirebaseCore.CoreFirebaseOptions?
                    val appName = tag as String
                    val taskCompletionSource = callback as TaskCompletionSource<*>?
                    FlutterFirebaseCorePlugin.k(
                        outerThis,
                        options,
                        appName,
                        uncheckedCast(taskCompletionSource),
                    )
                }
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                run {
                    // For any other case number, the work is cancelled on every scheduler in the
                    // list before the same list goes back to Schedulers.schedule.
                    val schedulers = target as List<Scheduler>
                    val startWork = tag as WorkGenerationalId
                    val configuration = request as Configuration
                    val workDatabase = callback as WorkDatabase

                    for (scheduler: Scheduler in schedulers) {
                        // Only the spec id of the generational id is used for cancelling; its
                        // generation is not consulted.
                        scheduler.cancel(startWork.workSpecId)
                    }
                    Schedulers.schedule(configuration, workDatabase, schedulers)
                }
            }
        }
    }

    /** Casts [value] to the type expected where the result is used. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> uncheckedCast(value: Any?): T = value as T
}
