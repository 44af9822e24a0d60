/*
 * Runs one of two deferred jobs behind a single callable type. Each constructor stores its
 * arguments in untyped slots and sets kind, and invoke casts them back. Kind 0 updates stored
 * credentials and replies to a method channel, preferring the main thread. Kind 1 records a failed
 * or incomplete upload by applying retry policy, counting attempts and logging an event.
 */
package app.tracking

import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

internal class TrackingUploadTask private constructor(
    private val kind: Int,
    private val owner: Any?,
    private val session: Any?,
    private val clientBatchId: String,
    private val payload: Any?,
    private val detail: Any?,
    private val extras: Any?,
    private val state: Any?,
    private val result: Any?,
) : () -> Unit {

    /**
     * The slots are reused here: the access token is kept in clientBatchId and the refresh token
     * in payload.
     */
    constructor(
        bridge: TrackingBridge,
        queueOwner: Credentials,
        accessToken: String,
        refreshToken: String,
        payload: Map<String, Any?>,
        authenticationRevision: String,
        completed: AtomicBoolean,
        result: MethodChannel.Result,
    ) : this(
        kind = 0,
        owner = bridge,
        session = queueOwner,
        clientBatchId = accessToken,
        payload = refreshToken,
        detail = authenticationRevision,
        extras = payload,
        state = completed,
        result = result,
    )

    constructor(
        uploader: LocationUploader,
        session: NativeTrackingSession,
        policy: NativeTrackingPolicy,
        response: TrackingHttpResponse,
        sync: OwnerStamp,
        toSynced: ArrayList<LocationPoint>,
        clientBatchId: String,
        ackStatuses: IngestAck,
    ) : this(
        kind = 1,
        owner = uploader,
        session = session,
        clientBatchId = clientBatchId,
        payload = policy,
        detail = response,
        extras = sync,
        state = toSynced,
        result = ackStatuses,
    )

    /**
     * Any kind other than 0 takes the upload path.
     */
    override fun invoke() {
        when (kind) {
            0 -> invokeCredentialLifecycle()
            else -> invokeRecordBacklog()
        }
    }

    private fun invokeCredentialLifecycle() {
        val bridge = owner as TrackingBridge
        val queueOwner = session as Credentials
        val refreshToken = this.payload as String
        val authenticationRevision = detail as String
        @Suppress("UNCHECKED_CAST")
        val payload = extras as Map<String, Any?>
        val completed = state as AtomicBoolean
        val result = this.result as MethodChannel.Result

        val response = try {
            bridge.updateCredentials(queueOwner, clientBatchId, refreshToken, payload)
        } catch (error: Throwable) {
            runCatching { Log.e("TrackingStorage", "token_update_failed", error) }
            mapOf(
                "updated" to false,
                "reason" to "store_unavailable",
                "retryable" to true,
                "retryAfterMs" to 30_000,
            )
        }
        // The pending entry is cleared whether the update succeeded or failed, before the reply is
        // sent.
        bridge.pendingUpdates.remove(authenticationRevision)
        val reply = DispatchRunnable(completed, response, bridge, result, clientBatchId, refreshToken)
        // Fall back to replying on the current thread when the handler cannot take the message.
        val handlerScheduled = try { bridge.mainHandler.post(reply) } catch (e: Exception) { false }
        if (!handlerScheduled) reply.run()
    }

    private fun invokeRecordBacklog() {
        val uploader = owner as LocationUploader
        val dbSession = session as NativeTrackingSession
        val policy = payload as NativeTrackingPolicy
        val response = detail as TrackingHttpResponse
        val ownerStamp = extras as OwnerStamp
        @Suppress("UNCHECKED_CAST")
        val points = state as ArrayList<LocationPoint>
        val ackStatuses = result as IngestAck

        val reason = ackStatuses.incompleteReason

        // Retry policy is applied first, from the same response whose code is logged below.
        RequestGate.applyRetryPolicy(uploader.dbHelper, dbSession.toKey(), policy.upload, response, resetFailures = false, epoch = ownerStamp)

        // Each point in the batch is charged one attempt by id, whether or not a log event
        // follows.
        uploader.dbHelper.incrementUploadAttempts("kf_tracking_points", points.map { it.id })
        val fields = JSONObject()
            .put("clientBatchId", clientBatchId)
            .put("pointCount", points.size)
            .put("statusCode", response.code)
            .put("reason", reason)
        // A null reason or retryable_outcome is an ordinary failure logged as a warning; any other
        // reason is treated as a protocol mismatch.
        if (reason != null && reason != "retryable_outcome") {
            // The protocol mismatch is reported only once per process.
            if (LocationUploader.inFlight.compareAndSet(false, true)) {
                uploader.logEvent(dbSession, "incompatible_ingest_protocol", "critical", fields)
            }
        } else {
            uploader.logEvent(dbSession, "upload_failed", "warning", fields)
        }
    }
}
