/*
 * Packs several deferred actions into one Runnable. The constructor stores an untyped receiver, an
 * argument and a timestamp, and run() casts them to the types expected by the branch chosen by
 * kind. Kinds 0 to 5 each have their own branch, and every other value takes the request-listener
 * branch. Each branch passes the timestamp on to the call it makes. If kind and the stored
 * objects' types don't match, a ClassCastException is thrown only when the task runs, not when it
 * is built.
 */
package app.jobalert

import actions.StoreAction
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import androidx.camera.camera2.impl.CameraCallbackMap
import androidx.camera.camera2.impl.ComboRequestListener
import androidx.camera.camera2.pipe.Request
import androidx.camera.camera2.pipe.RequestMetadata
import androidx.camera.core.impl.CameraCaptureCallback
import app.tracking.NativeTrackingSession
import app.tracking.PolicyRequestContext
import app.tracking.ResultPoster
import app.tracking.TrackingBridge
import app.tracking.TrackingPolicyStore
import app.tracking.TrackingUpdateTask
import app.tracking.health.HealthUtils
import callbacks.CallbackWrapper
import capture.CaptureTask
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import events.EventCode
import io.flutter.plugin.common.MethodChannel

// Runnable whose body is selected by [kind].
class AlertTask(
    private val receiver: Any?,
    private val argument: Any?,
    private val timestamp: Long,
    private val kind: Int,
) : Runnable {

    /**
     * Builds a kind-3 task, so run() casts bridge as the receiver and result as the argument; the
     * argument order must match the casts in that branch.
     */
    internal constructor(bridge: TrackingBridge, timestamp: Long, result: MethodChannel.Result) :
        this(bridge, result, timestamp, 3)

    override fun run() {
    when (kind) {
        0 -> {
            val context = receiver as Context
            val payload = argument as JobAlertPayload
            // Passes both the clock time at run and the timestamp fixed at construction, so the
            // callee can compare the two.
            AlertResources.showMissedAlert(context, payload, System.currentTimeMillis(), timestamp)
            return
        }
        1 -> {
            val service = receiver as PelneTecTrackingService
            val sessionId = argument as String
            // The update is not done here: a TrackingUpdateTask is built and its invoke is handed
            // to the service's event executor.
            service.runOnEventExecutor(TrackingUpdateTask(sessionId, service, timestamp)::invoke)
            return
        }
        2 -> {
            val context = receiver as Context
            val session = argument as NativeTrackingSession
            HealthUtils.getDatabaseForSession(context, session).resolvePolicy(
                PolicyRequestContext(session.tenantId, session.employeeId, session.apiBaseUrl, session.accessToken),
                timestamp,
            )
            return
        }
        3 -> {
            val bridge = receiver as TrackingBridge
            val result = argument as MethodChannel.Result
            val store = bridge.credentialStore
            // The write result is cast to Boolean, so any other return type throws here before a
            // reply is posted.
            val updated = store.write(StoreAction(7, timestamp, store)) as Boolean
            // The reply goes through the bridge's main handler rather than straight to result, so
            // the MethodChannel.Result is answered on that handler's thread.
            bridge.mainHandler.post(ResultPoster(result, updated, 0))
            return
        }
        4 -> {
            val task = receiver as CaptureTask
            val session = task.holder.session
            val stateHolder = session.stateHolder
            // The same fresh token keys the dispatch and is stored inside the wrapper, tying the
            // callback to this dispatch.
            val token = stateHolder.nextToken()
            stateHolder.dispatch(token, 26, CallbackWrapper(token, argument, timestamp))
            // The extra event is sent only when the argument equals the session's current output,
            // and equals() decides that.
            if (session.currentOutput == argument) {
                session.listeners.send(26, EventCode(25))
            }
            return
        }
        5 -> {
            CameraCallbackMap.k(receiver as CameraCaptureCallback, argument as CameraCaptureSession, timestamp)
            return
        }
        else -> {
            // Reached for any kind other than 0 to 5, not only 6.
            ComboRequestListener.a(receiver as Request.Listener, argument as RequestMetadata, timestamp)
            return
        }
    }
    }
}
