/*
 * Packs many small, unrelated jobs into one function object, so each can be handed to code that
 * expects a `() -> Any?` or `() -> Unit`. `kind` picks the branch, and that branch casts `target`
 * and `argument` to the types it needs. The branches handle HTTP/2 stream and settings events,
 * camera torch state, tracking-session bookkeeping, camera and muxer helper calls, WorkManager
 * unique-work updates and network or constraint listener teardown. Kind 1 is the only branch that
 * builds another `DeferredTask`: it queues a kind 2 task that reads the merged settings through
 * the same `Ref`. The private reflection accessors at the end of the file supply the connection
 * and settings queue that kind 1 uses.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "INVISIBLE_SETTER")
package app.belnonia

import android.media.MediaFormat
import android.net.ConnectivityManager
import androidx.camera.camera2.adapter.SupportedSurfaceCombination
import androidx.camera.camera2.compat.quirk.AeFpsRangeLegacyQuirk
import androidx.camera.camera2.config.UseCaseGraphContext
import androidx.camera.camera2.pipe.CameraMetadata
import androidx.camera.core.Camera
import androidx.camera.video.internal.muxer.Media3MuxerImpl
import androidx.camera.video.internal.muxer.MediaMuxerImpl
import androidx.work.ExistingWorkPolicy
import androidx.work.Logger
import androidx.work.WorkInfo
import androidx.work.WorkRequest
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import app.callbacks.ConnectivityCallback
import app.data.DatabaseAction
import app.functions.IndexedFunction
import okhttp3.internal.platform.Platform
import app.scanner.JobState
import app.tracking.SessionKey
import app.tracking.KeyLease
import app.tracking.PendingCapture
import app.tracking.storage.TrackingStorageHelper
import app.tracking.TrackingDatabase
import app.tracking.Credentials
import app.tracking.StorageFollowUp
import app.tracking.TrackingBridge
import app.tracking.TrackingCoordinator
import app.tracking.NativeTrackingSession
import app.tracking.CredentialStore
import app.transactions.NameTransaction
import app.workconstraints.NetworkCallbackRegistry
import app.workconstraints.NetworkConstraintTags
import app.workcontrollers.CameraCallbackHolder
import app.workcontrollers.ConstraintListener
import app.workimpl.WorkRunnable
import app.workimpl.WorkSpecUpdate
import androidx.work.impl.utils.EnqueueRunnable
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import okhttp3.internal.concurrent.TaskQueue
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Http2Connection
import okhttp3.internal.http2.Http2Connection.ReaderRunnable
import okhttp3.internal.http2.Http2Stream
import okhttp3.internal.http2.Settings

/**
 * Runs one of several small tasks, selected by [kind], on [target] and [argument].
 */
class DeferredTask(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : () -> Any? {

    /**
     * Returns `Unit` for most kinds, a `Boolean` for kinds 6, 7 and 8, a `KeyLease` for kind 5,
     * and the delegate's own result for kinds 12 to 16 and for the fallback. If `target` or
     * `argument` has the wrong type for its kind, the cast throws `ClassCastException` before any
     * work is done.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(): Any? = when (kind) {
        // A new peer stream is handed to the connection listener. If the listener throws
        // `IOException`, the failure is logged and the stream is closed with `PROTOCOL_ERROR`.
        0 -> run {
            val connection = target as Http2Connection
            val stream = argument as Http2Stream
            try {
                connection.listener.onStream(stream)
            } catch (e: IOException) {
                Platform.get().log("Http2Connection.Listener failure for ${connection.connectionName}", Platform.INFO, e)
                // A second `IOException` from closing is ignored, so the logged listener failure
                // is the only one reported.
                try { stream.close(ErrorCode.PROTOCOL_ERROR, e) } catch (_: IOException) { }
            }
            Unit
        }
        // Applies a SETTINGS frame from the peer to the connection, acknowledges it, and resizes
        // the write window of every open stream.
        1 -> run {
            val readerRunnable = target as ReaderRunnable
            val settings = argument as Settings

            // The `Ref` lets the queued kind 2 task read the same merged `Settings` instance that
            // becomes `peerSettings`.
            val ref = Ref.ObjectRef<Settings>()
            val connection = readerRunnable.connection
            var delta = 0L
            var streamsToNotify: Array<Http2Stream>? = null
            // Both locks are taken, writer first and then the connection. The writer lock stays
            // held until the ACK has been written, so no other frame can be written between the
            // settings swap and the acknowledgement.
            synchronized(connection.writer) {
                synchronized(connection) {
                    val previous = connection.peerSettings
                    // Merging the previous settings first and the new ones second keeps every old
                    // value the frame leaves out, while the frame's values win.
                    ref.element = Settings().apply { merge(previous); merge(settings) }
                    // For example, an initial window size going from 65535 to 131072 gives a delta
                    // of 65537. A shrinking window gives a negative delta.
                    delta = ref.element.initialWindowSize.toLong() - previous.initialWindowSize
                    // Streams are copied to an array only when the window size actually changed,
                    // so the later loop runs without holding the connection lock.
                    if (delta != 0L && connection.streams.isNotEmpty()) {
                        streamsToNotify = connection.streams.values.toTypedArray()
                    }
                    connection.peerSettings = ref.element
                    // The settings listener runs later on its own queue through a kind 2 task, not
                    // on this reader thread.
                    connection.settingsListenerQueue.execute(
                        "${connection.connectionName} onSettings",
                        block = DeferredTask(2, connection, ref) as () -> Unit,
                    )
                }
                try {
                    connection.writer.applyAndAckSettings(ref.element)
                } catch (e: IOException) {
                    // Failing to write the ACK closes the whole connection with `PROTOCOL_ERROR`
                    // on both sides.
                    connection.close(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR, e)
                }
            }

            // Streams learn about the changed write window outside the connection lock.
            val peerStreams = streamsToNotify
            if (peerStreams != null) {
                for (peerStream in peerStreams) {
                    synchronized(peerStream) {
                        // A negative delta lowers the budget without waking anyone. A positive
                        // delta also wakes writers waiting on this stream for more window.
                        peerStream.writeBytesMaximum += delta
                        if (delta > 0L) {
                            (peerStream as Object).notifyAll()
                        }
                    }
                }
            }
            Unit
        }
        // Delivers the merged settings that kind 1 stored in the shared `Ref` to the connection
        // listener.
        2 -> run {
            val connection = target as Http2Connection
            val ref = argument as Ref.ObjectRef<Settings>
            connection.listener.onSettings(connection, ref.element)
            Unit
        }
        // Passes the camera's current torch state to the registered callback, if there is one.
        3 -> run {
            val controller = target as JobState
            val camera = argument as Camera

            val callback = controller.torchCallback
            if (callback != null) {
                val state = camera.cameraInfo.torchState.value
                // If the torch state has no value yet, 0 is passed instead.
                callback.invoke(state ?: 0)
            }
            Unit
        }
        // Sets the running flag only when the owner key, the key derived from the stored
        // credential and the store's operational check all agree. Because `&&` stops at the first
        // false test, the store is not read when the owner key already differs.
        4 -> run {
            val service = target as PelneTecTrackingService
            val key = argument as String
            if (service.ownerKey == key &&
                service.sessionKey(service.store.readCredentialOrNull("")) == key &&
                service.store.isOperational()
            ) {
                service.store.setRunningFlag(true)
            }
            Unit
        }
        // Takes a lease on the session's key and counts it in the shared `sessionCache`. The
        // counter is created through `IndexedFunction(11)` the first time a key is seen.
        5 -> run {
            val source = target as SessionKey
            val bridge = argument as TrackingBridge
            val key = source.session.toKey().key
            val followUp = StorageFollowUp(bridge, 0)
            val lock = TrackingBridge.lock
            // Incrementing the counter and building the lease happen under the bridge lock, so
            // other holders of that lock see both together. The `KeyLease` from the `try` block is
            // this branch's result.
            lock.lock()
            try {
                (TrackingBridge.sessionCache.computeIfAbsent(key, IndexedFunction(11)::invoke) as AtomicInteger)
                    .incrementAndGet()
                KeyLease(key, followUp)
            } finally {
                lock.unlock()
            }
        }
        // Returns whether the stored credential maps to the same key as `session`. When no
        // credential is stored, the left side is null, so the result is true only if the session's
        // key is null too.
        6 -> run {
            val bridge = target as TrackingBridge
            val session = argument as NativeTrackingSession
            bridge.sessionStore.readCredentialOrNull("")?.toKey() == session.toKey()
        }
        // Runs only if the coordinator's epoch still equals the epoch captured when the task was
        // built, so a task from an older epoch does nothing and returns false.
        7 -> run {
            val expectedEpoch = target as Long
            val coordinator = argument as TrackingCoordinator

            var changed = false
            if (coordinator.epoch == expectedEpoch) {
                coordinator.reset()
                changed = coordinator.store.rebaseline()
                if (changed) {
                    // `rebaselineCount` counts only rebaselines that reported a change.
                    coordinator.rebaselineCount += 1L
                }
            }
            changed
        }
        // Ends an owner's shift. The coordinator is reset only if this shift is the active one,
        // and the shift's lifecycle is marked "closing" unless it is already terminal.
        8 -> run {
            val coordinator = target as TrackingCoordinator
            val shift = argument as Credentials
            val isActiveShift = coordinator.isOwnerActive(shift)
            val store = coordinator.store
            if (isActiveShift) {
                coordinator.reset()
            }
            // Shifts already in a closed lifecycle state need no new flag.
            var persisted = true
            if (store.lifecycle.stateOf(shift) !in CredentialStore.TERMINAL_STATES) {
                val lifecycleStore = store.lifecycle.store
                // For example, a shift whose `id()` is 7 writes the key `shift_7_lifecycle`.
                persisted = lifecycleStore.writeAll(
                    mapOf("shift_${shift.id()}_lifecycle" to "closing"),
                )
            }
            // The owner's data is purged only after the lifecycle write succeeded or was not
            // needed. A failed write leaves the data in place and returns false.
            if (persisted) {
                coordinator.purgeOwner(shift)
            }
            persisted
        }
        9 -> run {
            (target as TrackingCoordinator).completeCapture(argument as PendingCapture)
            Unit
        }
        // Any exception from `saveSegments` is caught and discarded, and so is its result. The
        // caller only ever gets `Unit`.
        10 -> run {
            val coordinator = target as TrackingCoordinator
            val items = argument as List<*>
            runCatching { coordinator.store.saveSegments(items) }
            Unit
        }
        // Updates the owner state stored for the session's key, using `IndexedFunction(24)` as the
        // update.
        11 -> run {
            TrackingStorageHelper.updateOwnerState(
                target as TrackingDatabase,
                (argument as NativeTrackingSession).toKey(),
                IndexedFunction(24),
            )
            Unit
        }
        // Kinds 12 to 16 only forward their two values to a static helper on the target's class
        // and return whatever that helper returns.
        12 -> run {
            SupportedSurfaceCombination.b(target as SupportedSurfaceCombination, argument as List<*>)
        }
        13 -> run {
            val metadata = target as CameraMetadata
            val quirk = argument as AeFpsRangeLegacyQuirk
            AeFpsRangeLegacyQuirk.a(metadata, quirk)
        }
        14 -> run {
            val links = target as Map<*, *>
            val graphContext = argument as UseCaseGraphContext
            UseCaseGraphContext.a(links, graphContext)
        }
        15 -> run {
            val impl = target as Media3MuxerImpl
            val format = argument as MediaFormat
            Media3MuxerImpl.c(impl, format)
        }
        16 -> run {
            val impl = target as MediaMuxerImpl
            val format = argument as MediaFormat
            MediaMuxerImpl.b(impl, format)
        }
        17 -> run {
            // Updates the periodic watchdog work in place, or enqueues it when there is none to update.
            val workManager = target as WorkManagerImpl
            val request = argument as WorkRequest
            // The request is applied to the unique work name, and a chain of several work items
            // under that name is rejected.
            val workSpecDao = workManager.workDatabase.workSpecDao()
            val idAndStates = workSpecDao.getWorkSpecIdAndStatesForName("kf_native_tracking_watchdog")
            if (idAndStates.size > 1) {
                throw UnsupportedOperationException(
                    "Can't apply UPDATE policy to the chains of work.",
                )
            }
            val current = idAndStates.firstOrNull()

            // With no existing work, the request is simply enqueued. `KEEP` has nothing to keep
            // here.
            if (current == null) {
                val requests = listOf(request)
                EnqueueRunnable.enqueue(
                    WorkContinuationImpl(
                        workManager,
                        "kf_native_tracking_watchdog",
                        ExistingWorkPolicy.KEEP,
                        requests,
                    ),
                )
                return@run Unit
            }

            val currentId = current.id
            val existingWorkSpec = workSpecDao.getWorkSpec(currentId)
                ?: throw IllegalStateException(
                    "WorkSpec with $currentId, that matches a name \"kf_native_tracking_watchdog\", wasn't found",
                )

            // An existing one-time worker under this name cannot become periodic, so it is
            // rejected.
            if (!existingWorkSpec.isPeriodic) {
                throw UnsupportedOperationException(
                    "Can't update OneTimeWorker to Periodic Worker. Update operation must preserve worker's type.",
                )
            }

            // Cancelled work is deleted and replaced by a fresh enqueue, not updated in place.
            if (current.state == WorkInfo.State.CANCELLED) {
                workSpecDao.delete(currentId)

                val requests = listOf(request)
                EnqueueRunnable.enqueue(
                    WorkContinuationImpl(
                        workManager,
                        "kf_native_tracking_watchdog",
                        ExistingWorkPolicy.KEEP,
                        requests,
                    ),
                )
                return@run Unit
            }

            // The new spec takes the existing id, so the update replaces that row instead of
            // adding one.
            val newWorkSpec = request.workSpec.copy(id = current.id)
            val processor = workManager.processor
            val database = workManager.workDatabase
            val configuration = workManager.configuration
            val schedulers = workManager.schedulers
            val tags = request.tags
            val workSpecId = newWorkSpec.id
            val oldWorkSpec = database.workSpecDao().getWorkSpec(workSpecId)
                ?: throw IllegalArgumentException("Worker with $workSpecId doesn't exist")

            // Finished work is left as it is, and nothing is enqueued or updated. Cancelled work
            // was already handled above.
            if (!oldWorkSpec.state.isFinished) {
                // The `xor` is true exactly when the two specs differ in being periodic. For
                // example, a one-time request against the existing periodic spec throws here.
                if (oldWorkSpec.isPeriodic xor newWorkSpec.isPeriodic) {
                    throw UnsupportedOperationException(
                        "Can't update ${
                            if (oldWorkSpec.isPeriodic) {
                                "Periodic"
                            } else {
                                "OneTime"
                            }
                        } Worker to ${
                            if (newWorkSpec.isPeriodic) {
                                "Periodic"
                            } else {
                                "OneTime"
                            }
                        } " +
                            "Worker. Update operation must preserve worker's type.",
                    )
                }
                // If the processor is not running this work, every scheduler drops its current
                // schedule first and gets a new one after the transaction commits. Running work
                // keeps its schedule, and `WorkSpecUpdate` is told which case applies.
                val isEnqueued = processor.isEnqueued(workSpecId)
                if (!isEnqueued) {
                    for (scheduler in schedulers) {
                        scheduler.cancel(workSpecId)
                    }
                }
                database.runInTransaction(
                    WorkSpecUpdate(
                        database,
                        oldWorkSpec,
                        newWorkSpec,
                        schedulers,
                        workSpecId,
                        tags,
                        isEnqueued,
                    ),
                )

                if (!isEnqueued) {
                    Schedulers.schedule(configuration, database, schedulers)
                }
            }
            Unit
        }
        // Removes one connectivity callback from the shared registry. Removing the last one
        // unregisters the shared network callback and clears the registry flags.
        18 -> run {
            val callback = target as ConnectivityCallback
            val connectivityManager = argument as ConnectivityManager
            // Holding the registry lock keeps the removal and the teardown atomic with respect to
            // other code that uses the same lock.
            synchronized(NetworkCallbackRegistry.lock) {
                val callbacks = NetworkCallbackRegistry.callbacks
                callbacks.remove(callback)
                if (callbacks.isEmpty()) {
                    Logger.get().debug(
                        NetworkConstraintTags.TAG,
                        "NetworkRequestConstraintController unregister shared callback",
                    )
                    connectivityManager.unregisterNetworkCallback(NetworkCallbackRegistry.callback)
                    NetworkCallbackRegistry.registered = false
                    NetworkCallbackRegistry.networkCallback = null
                    NetworkCallbackRegistry.ready = false
                }
            }
            Unit
        }
        // Detaches a constraint listener. The tracker is stopped only if this call actually
        // removed the listener and no listeners remain.
        19 -> run {
            val holder = target as CameraCallbackHolder
            val listener = argument as ConstraintListener
            val tracker = holder.tracker
            synchronized(tracker.lock) {
                if (tracker.listeners.remove(listener) && tracker.listeners.isEmpty()) {
                    tracker.stop()
                }
            }
            Unit
        }
        // Runs `WorkRunnable(13, …)` for the given id inside one transaction, then schedules, so
        // the schedulers see the committed rows.
        20 -> run {
            val workManager = target as WorkManagerImpl
            val id = argument as UUID
            val database = workManager.workDatabase
            database.runInTransaction(WorkRunnable(13, workManager, id))
            Schedulers.schedule(workManager.configuration, workManager.workDatabase, workManager.schedulers)
            Unit
        }
        // Kind 21 follows the same pattern as kind 20, but runs a `NameTransaction` for the work
        // name inside the transaction.
        21 -> run {
            val name = target as String
            val workManager = argument as WorkManagerImpl
            val database = workManager.workDatabase
            database.runInTransaction(NameTransaction(database, name, workManager, 24))
            Schedulers.schedule(workManager.configuration, workManager.workDatabase, workManager.schedulers)
            Unit
        }
        else -> (target as DatabaseAction).invoke(argument as WorkDatabase)
    }
}

// OkHttp 4.12 keeps these private to Http2Connection and its inner ReaderRunnable: reached by reflection.
private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }
/**
 * The `field` helper looks up a field declared directly on the receiver's runtime class, not
 * inherited ones, and makes it accessible. A missing name throws `NoSuchFieldException`. This
 * accessor reads the enclosing `Http2Connection` that the inner `ReaderRunnable` holds.
 */
private val ReaderRunnable.connection: Http2Connection get() = field("this\$0").get(this) as Http2Connection
/**
 * This accessor reads the connection's private queue, which kind 1 uses to run the settings
 * listener.
 */
private val Http2Connection.settingsListenerQueue: TaskQueue get() = field("settingsListenerQueue").get(this) as TaskQueue
