/*
 * Serves as one callback object for many camera, media, database, messaging and Flutter
 * interfaces, built from a fixed target and an integer selector. Most overrides switch on
 * selector, cast target to the type that branch expects and either forward both to a static helper
 * or do a small job inline. The inline jobs include encoding session events, buffering cue
 * samples, clearing dropped-event rows, rescheduling transport contexts, converting time to a
 * sample index and parsing a messaging response. No state changes after construction, so a
 * selector paired with the wrong target only fails at the cast, with a ClassCastException.
 */
package bridge

import adapters.ControlAdapterState
import adapters.ProviderImplState
import cameraprovider.CameraProviderHolder
import concurrency.RefreshException
import cues.CueSink
import encoding.ServiceCallback
import eventstore.WorkScheduler
import extractor.StreamMetadata
import extractor.TimestampConverter
import functional.ValueFunction
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import persistence.GuardedSection
import queries.StoreQuery
import androidx.sqlite.db.SupportSQLiteOpenHelper
import sqliteframework.FrameworkOpenHelper
import subtitle.CueExtractor
import subtitle.CueSample
import subtitle.TimedCues
import transformers.PayloadTransformer
import transport.TransportContext

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.Range

import androidx.camera.camera2.adapter.CameraControlAdapter
import androidx.camera.camera2.adapter.PipeCameraPresenceSource
import androidx.camera.camera2.adapter.ZslControlImpl
import androidx.camera.camera2.impl.FlashControl
import androidx.camera.camera2.impl.e_2
import androidx.camera.core.ImageCapture
import androidx.camera.core.ZoomState
import androidx.camera.core.impl.AdapterCameraInfo
import androidx.camera.core.impl.CameraRepository
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.utils.futures.AsyncFunction
import androidx.camera.core.internal.ScreenFlashWrapper
import androidx.camera.lifecycle.LifecycleCameraProvider
import androidx.camera.lifecycle.LifecycleCameraProviderImpl
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.internal.audio.AudioSource

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.E_2
import com.google.firebase.messaging.G

import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.core.GeneratedAndroidFirebaseCore

import java.io.IOException
import java.util.concurrent.ScheduledFuture

import mediautil.AlertConstants
import mediautil.ListenerEvent
import mediautil.ValueConsumer

import player.AudioSettings
import player.PlayerListener
import player.TrackMetadata

import sessions.SessionEvent
import sessions.SessionEvents

/**
 * One callback object for many interfaces: [selector] picks the behaviour and
 * [target] is the captured value it works on.
 */
class SwitchDelegate(
    private val target: Any?,
    private val selector: Int
) : GuardedSection, TimestampConverter, AsyncFunction<Any?, Any?>, CallbackToFutureAdapter.Resolver<Any?>,
    ImageReaderProxy.OnImageAvailableListener, ImageCapture.ScreenFlashListener, ValueFunction,
    Continuation<Any?, Any?>, OnCompleteListener<Any?>, SupportSQLiteOpenHelper.Factory, ValueConsumer, PayloadTransformer,
    ListenerEvent {

    /**
     * Selector 3 routes to CameraControlAdapter.b. Any other selector falls to
     * LifecycleCameraProviderImpl.a, so an unknown selector does not throw here unless target is
     * not a CameraProviderHolder.
     */
    override fun apply(input: Any?): ListenableFuture<Any?> {
        return when (selector) {
            3 -> CameraControlAdapter.b(target as ControlAdapterState, input)
            else -> LifecycleCameraProviderImpl.a(target as CameraProviderHolder, input)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun transform(input: Any?): Any? {
        // Selectors 7, 11, 13 and 14 forward to helpers. Every other selector takes the
        // session-event branch, which ignores target and requires input to be a SessionEvent.
        return when (selector) {
            7 -> AdapterCameraInfo.b(target as Range<Float>, input as ZoomState)
            11 -> LifecycleCameraProvider.Companion.b(target as CameraProviderHolder, input)
            13 -> LifecycleCameraProviderImpl.e(target as ProviderImplState, input)
            14 -> ProcessCameraProvider.Companion.a(target as e_2, input)
            else -> {
                // The event is encoded to a string and its type is logged. The string is then
                // returned as UTF-8 bytes.
                val event = input as SessionEvent
                val encoded: String = SessionEvents.SESSION_EVENT_ENCODER.encode(event)
                Log.d("EventGDTLogger", "Session Event Type: " + event.eventType.name)
                // The charset is named explicitly, so the bytes do not depend on the platform's
                // default charset.
                encoded.toByteArray(Charsets.UTF_8)
            }
        }
    }

    /**
     * Selector 24 turns the item into a sample on the target extractor. Any other selector hands
     * the item unchanged to target as a CueSink.
     */
    override fun accept(value: Any?) {
        when (selector) {
            24 -> {
                val streamer = target as CueExtractor
                val item = value as TimedCues
                val timeUs = item.startTimeUs
                val format = item.cues
                // The payload holds the duration and the cues, and the start time becomes the
                // sample's own timestamp.
                val data = ServiceCallback.encode(item.durationUs, format)
                val chunk = CueSample(timeUs, data)

                // The chunk is added before the seek check, so samples keeps every chunk even when
                // it is not written now.
                streamer.samples.add(chunk)
                val cap = streamer.seekTimeUs
                // -9223372036854775807L marks an unset seek time
                if (cap == -9223372036854775807L || item.endTimeUs >= cap) {
                    streamer.writeSample(chunk)
                }
            }
            else -> {
                (target as CueSink).consume(value as TimedCues)
            }
        }
    }

    /**
     * Selectors 4, 8 and 9 forward to their helpers, and any other selector goes to AudioSource.a.
     * The returned value is what the Resolver contract uses as the future's debug tag.
     */
    override fun attachCompleter(completer: Completer<Any?>): Any? {
        return when (selector) {
            4 -> PipeCameraPresenceSource.b(target as PipeCameraPresenceSource, completer)
            8 -> CameraRepository.b(target as CameraRepository, completer)
            9 -> LiveDataObservable.c(target as LiveDataObservable, completer)
            else -> {
                AudioSource.a(target as AudioSource, completer)
            }
        }
    }

    override fun execute(): Any? {
        when (selector) {
            0 -> {
                val store = (target as EventUploader).eventStore as WorkScheduler
                val database = store.getDatabase()
                // Both statements share one transaction, so the delete and the timestamp update
                // commit together. If either throws, setTransactionSuccessful is skipped and
                // endTransaction rolls both back.
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    // The clock's current time is written into the SQL text as a number.
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                val pref = target as PrefsSource
                val scope = pref.store
                val manager = scope as WorkScheduler
                @Suppress("UNCHECKED_CAST")
                val ids = manager.runInTransaction(StoreQuery(12)) as Iterable<TransportContext>

                // Scheduling happens only after runInTransaction has returned, so no schedule call
                // runs inside the transaction.
                ids.forEach {
                    pref.scheduler.schedule(it, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Maps microseconds to a sample index and clamps it to the range 0 to totalSamples-1. For
     * example, with sampleRate 44100, timeUs 2000000 gives 88200. If totalSamples is 50000 the
     * result is 49999, and a negative time gives 0. The multiplication comes before the division
     * so small times are not truncated to zero early.
     */
    override fun toTargetTime(timeUs: Long): Long {
        val metadata = target as StreamMetadata
        return AlertConstants.constrain(timeUs * metadata.sampleRate / 1000000L, 0L, metadata.totalSamples - 1L)
    }

    /**
     * Target is the payload and listener is the receiver. Selector 28 sends media metadata, and
     * every other selector sends audio attributes.
     */
    override fun invoke(listener: Any?) {
        when (selector) {
            28 -> {
                val metadata = target as TrackMetadata
                (listener as PlayerListener).onMediaMetadataChanged(metadata)
            }
            else -> {
                val attributes = target as AudioSettings
                (listener as PlayerListener).onAudioAttributesChanged(attributes)
            }
        }
    }

    /**
     * Builds the framework helper for the context held in target.
     */
    override fun create(info: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val ctx = target as Context
        val name = info.name
        val callback = info.callback

        // The check runs before any helper is built. A null or empty name throws
        // IllegalArgumentException.
        require(!name.isNullOrEmpty()) { "Must set a non-null database name to a configuration that uses the no backup directory." }

        return FrameworkOpenHelper(ctx, name,
            callback, true, true)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<Any?>) {
        when (selector) {
            17 -> E_2.a(target as Intent)
            18 -> (target as G).b.trySetResult(null)
            // Passing false lets a scheduled task that is already running finish instead of being
            // interrupted.
            19 -> (target as ScheduledFuture<*>).cancel(false)
            21 -> FlutterFirebaseCorePlugin.h(target as GeneratedAndroidFirebaseCore.VoidResult, task)
            else -> FlutterFirebaseCorePlugin.o(target as GeneratedAndroidFirebaseCore.Result<Any?>, task)
        }
    }

    /**
     * Selector 6 forwards to FlashControl.b, and every other selector forwards to
     * ScreenFlashWrapper.a.
     */
    override fun onCompleted() {
        when (selector) {
            6 -> FlashControl.b(target as RefreshException)
            else -> ScreenFlashWrapper.a(target as ScreenFlashWrapper)
        }
    }

    /**
     * Ignores selector and always forwards to ZslControlImpl.b.
     */
    override fun onImageAvailable(proxy: ImageReaderProxy) {
        ZslControlImpl.b(target as ZslControlImpl, proxy)
    }

    override fun then(task: Task<Any?>): Any? {
        // If the task failed with an IOException, getResult rethrows it directly. A successful
        // task with a null bundle is reported as SERVICE_NOT_AVAILABLE.
        val result = task.getResult(IOException::class.java) as Bundle?
            ?: throw IOException("SERVICE_NOT_AVAILABLE")
        // The keys are checked in a fixed order: registration_id, then unregistered, then error.
        // The first one present decides the outcome.
        val registrationId = result.getString("registration_id")
        if (registrationId != null) {
            return registrationId
        }
        val unregistered = result.getString("unregistered")
        if (unregistered != null) {
            return unregistered
        }
        val error = result.getString("error")
        // An error value of "RST" becomes INSTANCE_ID_RESET, and any other error string is thrown
        // as the exception message.
        if ("RST" == error) {
            throw IOException("INSTANCE_ID_RESET")
        }
        if (error != null) {
            throw IOException(error)
        }
        // A bundle with none of the three keys is logged with a fresh Throwable for its stack
        // trace, then reported as SERVICE_NOT_AVAILABLE.
        Log.w("FirebaseMessaging", "Unexpected response: $result", Throwable())
        throw IOException("SERVICE_NOT_AVAILABLE")
    }
}
