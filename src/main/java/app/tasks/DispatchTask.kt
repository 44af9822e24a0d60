/*
 * Each run() call performs one small job, chosen by the integer code and applied to the single
 * payload, which is cast to the type that job needs. Most codes forward to one call on the
 * payload. A few hold real logic: relaunching an activity on older Android versions, settling a
 * pending-work counter, tracking storage maintenance, starting an audio encoder, handing a queued
 * user id or key map to a metadata writer, and loading emoji font metadata. Shared payload state
 * is guarded by the payload's own lock or atomic reference. In the user-id and key-map cases, the
 * writer is called only after those locks are released.
 */
package app.tasks

import app.scanner.MobileScanner
import app.tracking.CredentialStore
import app.tracking.CredentialTask
import app.tracking.PolicyRequestContext
import app.tracking.RequestDeadline
import app.tracking.TrackingDatabase
import app.tracking.TrackingCoordinator
import app.tracking.TrackingPolicyStore
import app.tracking.NativeCredentials
import app.tracking.storage.TrackingStorageHelper
import app.tracking.TrackingServiceAction
import app.tracking.NativeTrackingSession
import audio.AudioEncoderThread
import audio.EncoderCallback
import bridge.SwitchDelegate
import bridge.PrefsSource
import completion.SurfaceListCompleter
import connectivity.ConnectivityStreamHandler
import container.MediaContainer
import emoji.FontMetadataLoader
import entries.EntryMarker
import idle.IdleTarget
import keys.PendingKeysMap
import metadata.KeysStore
import metadata.MetadataWriter
import network.NetworkTypes
import refresh.Refresher
import rollouts.RolloutsHolder
import sampling.ThroughputSampler
import app.tracking.health.HealthUtils
import sync.PendingCounter
import typeface.TypefaceSupport
import vsync.FrameCounter
import vsync.FrameScheduler
import vsync.VsyncListener
import work.WorkScheduler
import com.pelnetec.pelnetec_mobile.MainActivity
import android.app.Activity
import android.media.MediaCodec
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Trace
import android.util.Log
import androidx.camera.camera2.pipe.compat.AudioRestrictionControllerImpl
import androidx.camera.camera2.pipe.compat.Camera2DeviceCache
import androidx.camera.camera2.pipe.config.ThreadConfigModule
import androidx.camera.camera2.pipe.internal.CameraBackendsImpl
import androidx.camera.core.impl.DeferrableSurfaces
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.core.processing.concurrent.DualSurfaceProcessorNode
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference

/**
 * Runnable that runs one of several small tasks, chosen by [type], on [payload].
 */
class DispatchTask constructor(
    @JvmField val payload: Any,
    @JvmField val type: Int,
) : Runnable {
    /**
     * Secondary constructor for map-entry payloads: it always selects code 2, and the marker
     * argument is discarded.
     */
    constructor(entry: Map.Entry<*, *>, @Suppress("UNUSED_PARAMETER") marker: EntryMarker?)
        : this(entry, 2)
    /**
     * Each branch casts payload with `as`, so a payload of the wrong type for its code throws
     * ClassCastException here rather than being skipped.
     */
    override fun run() {
        when (type) {
        0 -> {
            val activity = payload as Activity
                // A finishing activity is left alone, so no relaunch is started for one that is
                // already going away.
                if (!activity.isFinishing) {
                    val handler = KillSwitch.mainHandler
                    val reflectMethod = KillSwitch.relaunchMethod
                    val sdk = Build.VERSION.SDK_INT

                    // From API 28 a plain recreate() is used and none of the reflective members
                    // are consulted.
                    if (sdk >= Build.VERSION_CODES.P) {
                        activity.recreate()
                    } else {
                        // Below API 28, relaunch through the activity thread by reflection where possible.
                        if ((sdk != Build.VERSION_CODES.O && sdk != Build.VERSION_CODES.O_MR1 || reflectMethod != null)
                            && (KillSwitch.stopMethod != null || KillSwitch.legacyStopMethod != null)
                        ) {
                            // Any Throwable from the reflective path, including one rethrown after
                            // the finally block below, lands in the catch and falls through to the
                            // plain recreate.
                            try {
                                val token = KillSwitch.tokenField.get(activity)
                                if (token != null) {
                                    val mainThread = KillSwitch.mainThreadField.get(activity)
                                    if (mainThread != null) {
                                        val application = activity.application
                                        val callbacks = Simplified(activity)
                                        // The callbacks are registered and the first LifecycleTask
                                        // is queued with the token before the relaunch call, so
                                        // both are in place before the relaunch begins.
                                        application.registerActivityLifecycleCallbacks(callbacks)
                                        handler.post(
                                            LifecycleTask(0, callbacks, token)
                                        )
                                        // Example: on API 26 or 27 (O or O_MR1), statusFlag is 1
                                        // and the reflective relaunch method is invoked on the
                                        // main thread object. On API 24, statusFlag is 0 and
                                        // recreate() runs, but still inside the registered
                                        // callbacks.
                                        val statusFlag = if (sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1) 1 else 0
                                        try {
                                            if (statusFlag != 0) {
                                                reflectMethod!!.invoke(
                                                    mainThread,
                                                    token,
                                                    null,
                                                    null,
                                                    0,
                                                    false,
                                                    null,
                                                    null,
                                                    false,
                                                    false
                                                )
                                            } else {
                                                activity.recreate()
                                            }
                                        } finally {
                                            // Posting in finally queues the second LifecycleTask
                                            // even when invoke throws, before the exception
                                            // reaches the outer catch.
                                            handler.post(
                                                LifecycleTask(1, application, callbacks, false)
                                            )
                                        }
                                        // Returning here skips the fallback recreate below, so the
                                        // activity is relaunched only once.
                                        return
                                    }
                                }
                            } catch (e: Throwable) {
                                // Fall back to a plain recreate below.
                            }
                        }
                        // Reached when the reflective members are unavailable, the token or main
                        // thread object is null, or the reflective path threw.
                        activity.recreate()
                    }
                }
        }

        1 -> {
            val counter = payload as PendingCounter
                // The decrement and the completion check happen under one lock, so two concurrent
                // runs cannot both see the count reach zero.
                synchronized(counter.lock) {
                    if (!counter.isClosed) {
                        // Example: a count of 1 becomes 0 and completes the counter; a count of 0
                        // becomes -1 and records an IllegalStateException as the failure. A closed
                        // counter is not changed.
                        counter.pendingCount--
                        if (counter.pendingCount <= 0L) {
                            if (counter.pendingCount < 0L) {
                                val illegalStateException = IllegalStateException()
                                // Re-entering the same monitor is allowed on the JVM, so this
                                // nested block does not block.
                                synchronized(counter.lock) {
                                    counter.failure = illegalStateException
                                }
                            } else {
                                counter.complete()
                            }
                        }
                    }
                }
        }

        2 -> {
            val handler = ((payload as Map.Entry<*, *>).key as com.google.firebase.messaging.o_2).a
                // Nothing is called unless the handler reports itself enabled.
                if (handler.isEnabled()) {
                    val constant = handler.messaging as FirebaseMessaging
                    constant.j()
                }
        }

        3 -> {
            val idleTarget = (payload as IdleTarget)
                idleTarget.javaClass
        }

        4 -> {
            val sessionManager = payload as ConnectivityStreamHandler
                // Emit the current connectivity right away.
                val eventSink = sessionManager.eventSink
                val connectivity = sessionManager.connectivity
                val connectivityManager = connectivity.manager as ConnectivityManager
                // The capabilities of the active network are passed to NetworkTypes.describe as
                // they are; they can be null when no network is active.
                eventSink.success(NetworkTypes.describe(connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)))
        }

        5 -> {
            (payload as Refresher).refresh()
        }

        6 -> {
            (payload as MobileScanner).resume()
        }

        7 -> {
            (payload as MobileScanner).isProcessing = false
        }

        8 -> {
            val mainActivity = payload as MainActivity
                val credentialStore = CredentialStore(mainActivity)
                // Policy resolution is requested only when a stored credential is found. Its
                // tenant, employee, base URL and access token make up the request context.
                val credential = credentialStore.readCredentialOrNull("")
                if (credential != null) {
                    TrackingPolicyStore.forCredential(mainActivity, credential).resolvePolicy(
                        PolicyRequestContext(credential.tenantId, credential.employeeId, credential.apiBaseUrl, credential.accessToken),
                    )
                }
        }

        9 -> {
            val maintenance = payload as TrackingCoordinator
                val storage = maintenance.db
                try {
                    // Measurement maintenance runs first, and a failure is only logged. The
                    // separate try blocks keep a failure in one step from skipping the later
                    // steps.
                    TrackingStorageHelper.maintainMeasurements(storage)
                } catch (e: Exception) {
                    Log.e("TrackingStorage", "measurement_maintenance_failed", e)
                }
                try {
                    // The quarantine, orphan-row and receipt-ageing steps share one try block, so
                    // an exception stops the remaining steps in this block and is swallowed
                    // silently.
                    TrackingDatabase.deleteExpiredQuarantine(storage.writableDatabase)
                    TrackingDatabase.deleteOrphanRows(storage.writableDatabase)
                    storage.ageReceipts(storage.writableDatabase)
                } catch (ignored: Exception) {
                }
                try {
                    val credentialStore = maintenance.credentialStore
                    // The credential store receives a CredentialTask with code 0 posted through
                    // its own post() call.
                    credentialStore.post(CredentialTask(credentialStore, 0))
                } catch (ignored: Exception) {
                }
                val sessionStore = maintenance.sessionStore
                try {
                    // An empty list schedules nothing. Otherwise credentials are checked in order
                    // until one matches.
                    val list = sessionStore.collectDrainCredentials()
                    if (!list.isEmpty()) {
                        val size = list.size
                        var i = 0
                        while (i < size) {
                            val drainCredential = list[i]
                            i++
                            val index = sessionStore.drainIndex
                            val key = drainCredential.toKey()
                            // Schedule an upload as soon as one session still has work left.
                            if (CredentialStore.TERMINAL_STATES.contains(index.stateOf(key))
                                || sessionStore.drainIndex.pendingCheckout(drainCredential.toKey()) != null
                                || storage.countUnuploaded(listOf(drainCredential.toKey())) > 0
                            ) {
                                // A credential matches if its drain state is in TERMINAL_STATES,
                                // it has a pending checkout, or it still has unuploaded rows. The
                                // first match schedules an upload and returns, so a run schedules
                                // at most one upload.
                                NativeCredentials.scheduleUpload(maintenance.appContext)

                                return
                            }
                        }
                    }
                } catch (ignored: Exception) {
                }
        }

        10 -> {
            // Runs the stored lambda and discards its result.
            @Suppress("UNCHECKED_CAST") (payload as () -> Any?).invoke()
        }

        11 -> {
            val deadline = payload as RequestDeadline
                // The failure reason depends only on usePolicyTimeout: "policy_timeout" when it is
                // set, otherwise "http_operation_timeout".
                deadline.fail(if (deadline.usePolicyTimeout) "policy_timeout" else "http_operation_timeout")
        }

        12 -> {
            (payload as TrackingServiceAction).invoke()
        }

        13 -> {
            val holder = payload as RolloutsHolder
                @Suppress("UNCHECKED_CAST")
                val pendingUserId = holder.pendingUserId as AtomicMarkableReference<String?>
                var userId: String? = null
                var hasUpdate: Boolean
                // Reading the mark and clearing it inside one synchronized block makes the check
                // and reset a single step, so a given marked value is handed to the writer by only
                // one run.
                synchronized(pendingUserId) {
                    hasUpdate = pendingUserId.isMarked
                    if (hasUpdate) {
                        userId = pendingUserId.reference
                            pendingUserId.set(userId, false)
                    }
                }
                // The writer is called outside the lock and only when a value was marked. The user
                // id is passed as read and may be null.
                if (hasUpdate) {
                    val writer = holder.writer as MetadataWriter
                        writer.writeUserId(holder.type as String, userId)
                }
        }

        14 -> {
            deliverPendingMap()
        }

        15 -> {
            (payload as FrameScheduler).frameQueue.drain()
        }

        16 -> {
            val counter = payload as FrameCounter
                // The decrement is done without a lock.
                counter.pendingFrames--
        }

        17 -> {
            val listener = payload as VsyncListener
                // The listener posts itself as the next vsync callback, so it keeps running once
                // per frame.
                listener.choreographer.postVsyncCallback(listener)
        }

        18 -> {
            val encoder = payload as AudioEncoderThread
                val mediaFormat = encoder.format
                // 16/8 gives 2 bytes per 16-bit sample. Example: at 44100 Hz with 2 channels, 2 ×
                // 44100 × 2 × 1e-6 gives about 0.176 bytes per microsecond.
                encoder.bytesPerMicrosecond = (16 / 8.0f) * mediaFormat.getInteger("sample-rate") * mediaFormat.getInteger("channel-count") * 1.0E-6f
                var e: Exception? = null
                var mediaCodec: MediaCodec? = null

                try {
                    val mediaMuxer: MediaContainer
                    mediaCodec = MediaCodec.createByCodecName(encoder.codecName)
                    val callback = EncoderCallback(encoder)
                    // MediaCodec needs its callback set before configure() to run in asynchronous
                    // mode. The callback events are delivered on the encoder's looper.
                    mediaCodec!!.setCallback(callback, Handler(encoder.looper))
                    mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    mediaCodec.start()
                    // The codec and container are stored on the encoder only after every step has
                    // succeeded, so a failed setup leaves both fields unchanged.
                    mediaMuxer = encoder.containerFactory.open(encoder.type.trackId)
                    encoder.codec = mediaCodec
                    encoder.container = mediaMuxer
                } catch (e2: Exception) {
                    e = e2
                }

                // On failure, a codec that was already created is released before the encoder is
                // told about the error.
                if (e != null) {
                    mediaCodec?.release()
                    encoder.fail(e)
                }
        }

        19 -> {
            val bridgeTask = payload as PrefsSource
                val scheduler = bridgeTask.scheduler
                // The source is wrapped in a SwitchDelegate with code 1 and handed to the
                // scheduler, so that work runs on the scheduler instead of this thread.
                val delegate = SwitchDelegate(bridgeTask, 1)
                (scheduler as WorkScheduler).execute(delegate)
        }

        20 -> {
            buildFontTypeface()
        }

        21 -> {
            AudioRestrictionControllerImpl.a(payload as AudioRestrictionControllerImpl)
        }

        22 -> {
            Camera2DeviceCache.a(payload as Camera2DeviceCache)
        }

        23 -> {
            ThreadConfigModule.d(payload as ArrayList<*>)
        }

        24 -> {
            ThreadConfigModule.h(payload as ExecutorService)
        }

        25 -> {
            CameraBackendsImpl.a(payload as CameraBackendsImpl)
        }

        26 -> {
            DeferrableSurfaces.b(payload as SurfaceListCompleter)
        }

        27 -> {
            Futures.g(payload as ThroughputSampler)
        }

        28 -> {
            DualSurfaceProcessor.d(payload as DualSurfaceProcessor)
        }

        else -> {
            // Any code not matched above, including negative codes and codes above 28, ends up
            // here.
            DualSurfaceProcessorNode.a(payload as DualSurfaceProcessorNode)
        }
        }
        return
    }

    /**
     * Hands the key map that is currently marked as pending to the metadata writer. The
     * queued-write reference is cleared first, and the mark is cleared under the loader's lock. If
     * nothing is marked, nothing is written.
     */
    private fun deliverPendingMap() {
        val keys = payload as PendingKeysMap
                var pendingMap: Map<String, String>? = null

                // Clear the queued write.
                @Suppress("UNCHECKED_CAST")
                (keys.queuedWrite as AtomicReference<Any?>).set(null)

                // Fetch pending.
                synchronized(keys) {
                    // Checking and clearing the mark both happen under the lock on keys, so a
                    // concurrent run cannot deliver the same pending map twice.
                    @Suppress("UNCHECKED_CAST")
                    val marked = keys.pendingKeys as AtomicMarkableReference<KeysStore>
                    if (marked.isMarked) {
                        val store: KeysStore = marked.reference
                            synchronized(store) {
                                // A copy of store.values is taken under the store's own lock and
                                // wrapped as unmodifiable. Later changes to the store do not
                                // affect what is written.
                                pendingMap = Collections.unmodifiableMap(HashMap(store.values))
                            }
                            // The same store reference is kept; only the mark is reset.
                            marked.set(marked.reference, false)
                    }
                }

                // Submit pending map.
                if (pendingMap != null) {
                    // The write runs after both locks are released, using the holder's type string
                    // and the isInternal flag.
                    val metadata = keys.metadata as RolloutsHolder
                        (metadata.writer as MetadataWriter).writeKeys(metadata.type as String, pendingMap, keys.isInternal)
                }
    }

    /**
     * Loads font metadata and reports the result to the loader's callback. The callback is read
     * under loader.lock both before and after the work. Results are dropped if no callback is
     * present, and cleanup() runs on both the success and failure paths.
     */
    private fun buildFontTypeface() {
        val loader = payload as FontMetadataLoader
                synchronized(loader.lock) {
                    // Returning here skips the font fetch entirely and also skips cleanup().
                    if (loader.callback == null) {
                        // Nothing is waiting for the result.
                        return;
                    }
                }

                try {
                    val fontInfo = loader.fetchFont()
                    val statusCode = fontInfo.resultCode
                    if (statusCode == 2) {
                        synchronized(loader.lock) {}
                    }
                    // A nonzero result code is turned into a RuntimeException, which the catch
                    // below delivers to onFailed.
                    if (statusCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. (" + statusCode + ")")
                    }
                    // Each Trace.endSection sits in a finally block, so trace sections stay
                    // balanced on this thread even when a step throws.
                    val metadataRepo = try {
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        android.support.v4.media.session.b_2.h("TypefaceCompat.createFromFontInfo")
                        val typeface = try {
                            TypefaceSupport.impl.createFromFontInfo(loader.context, arrayOf(fontInfo), 0)
                        } finally {
                            Trace.endSection()
                        }
                        // A missing buffer or a null typeface both raise "Unable to open file.",
                        // which is also routed to onFailed.
                        val buffer = HealthUtils.mapFile(loader.context, fontInfo.uri)
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            com.google.firebase.messaging.u(typeface, HealthUtils.readMetadata(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    // The callback is read again under the lock, because it may have been cleared
                    // while the font was loading. In that case the result is dropped.
                    synchronized(loader.lock) {
                        val loadTask = loader.callback
                        loadTask?.onLoaded(metadataRepo)
                    }
                    loader.cleanup()
                } catch (t: Throwable) {
                    // Every Throwable from fetching, building or parsing is reported through
                    // onFailed, which is also called while holding the lock.
                    synchronized(loader.lock) {
                        val loadTask = loader.callback
                        loadTask?.onFailed(t)
                    }
                    loader.cleanup()
                }
    }

}
