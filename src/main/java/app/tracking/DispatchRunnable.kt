/*
 * Runs one of four actions picked by kind, casting its untyped fields to whatever that branch
 * needs. Kind 0 flushes a session's pending points, schedules an upload and posts a follow-up
 * runnable to the service's main handler. Kind 1 delivers a credential reply at most once. Kind 2
 * forwards its fields to ImageCapture.c. Any other kind runs a task inside a trace section and
 * reports the outcome to both LiveData and a future completer.
 */
package app.tracking

import androidx.camera.core.ImageCapture
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * What each field holds depends on kind, so a field set that does not match its kind fails with
 * ClassCastException inside run.
 */
internal class DispatchRunnable(private val target: Any?, private val callback: Any?, private val label: Any?, private val result: Any?, private val extra: Any?, private val kind: Int) : Runnable {
 constructor(target: androidx.work.Tracer, label: String, callback: () -> Any?, result: androidx.lifecycle.MutableLiveData<androidx.work.Operation.State>, extra: androidx.concurrent.futures.CallbackToFutureAdapter.Completer<androidx.work.Operation.State.SUCCESS>) :
 this(target, callback, label, result, extra, 3)
 constructor(target: AtomicBoolean, callback: Map<String, Any?>, startContext: TrackingBridge, result: MethodChannel.Result, label: String, extra: String)
 : this(target, callback, label, result, extra, 1)
 override fun run() { when (kind) { 0 -> {
 val session = target as NativeTrackingSession?; val service = callback as PelneTecTrackingService; val flushReason = this.label as String; val ticket = result as StopTicket?; val flushTimeoutMs = extra as Long?
 if (session != null) kotlin.runCatching { service.flushPendingPoints(session, flushReason) }

 // Upload scheduling and the follow-up post still happen when the flush threw, because runCatching
 // swallows that failure.
 NativeCredentials.scheduleUpload(service)
 service.mainHandler.post(runnables.ServiceRunnable(service, ticket, flushTimeoutMs, 3))
 }
 1-> { val sent = target as AtomicBoolean; val replyMap = callback as Map<String, Any?>
 val channelResult = result as MethodChannel.Result
 val delivery = label as String; val ownerKey = extra as String
 // Only the first runnable to flip the shared flag replies. A failure while delivering the reply
 // is logged, not rethrown.
 if (sent.compareAndSet(false, true)) try {
 TrackingBridge.replyCredentialRevision(channelResult, delivery, ownerKey,
 replyMap)
 }
 catch (e: Exception) { kotlin.runCatching { android.util.Log.e("TrackingStorage", "token_update_result_delivery_failed", e) }
 } }
 2 -> ImageCapture.c(target as ImageCapture, callback as ImageCapture.OutputFileOptions, this.label as ImageCapture.OutputFileOptions, result as java.util.concurrent.Executor, extra as ImageCapture.OnImageSavedCallback)
 else -> { val survival = target as androidx.work.Tracer; val label = this.label as String; val task = callback as () -> Any?
 val live = result as androidx.lifecycle.MutableLiveData<androidx.work.Operation.State>; val completer = extra as androidx.concurrent.futures.CallbackToFutureAdapter.Completer<androidx.work.Operation.State.SUCCESS>
 // The enabled state is read once, so the section is ended only if it was begun.
 val traced = survival.isEnabled()
 try { if (traced) survival.beginSection(label); try { task.invoke()
 // Any Throwable from the task becomes a FAILURE state and a completer exception instead of
 // propagating.
 val ready = androidx.work.Operation.SUCCESS; live.postValue(ready); completer.set(ready) }
 catch (t: Throwable) { live.postValue(androidx.work.Operation.State.FAILURE(t)); completer.setException(t) } }
 finally { if (traced) android.os.Trace.endSection() } } } }
}
