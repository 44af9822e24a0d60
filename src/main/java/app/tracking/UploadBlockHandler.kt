/*
 * Holds one of two callbacks, chosen by kind, and casts four untyped captured values to the types
 * that kind needs. Kind 0 is applied to an owner state JSON object. When that object's
 * authenticationRevision matches the response, it records the blocked reason and a credential
 * fingerprint, then sets the graceful-stop flag shared with the caller. Any other kind passes the
 * still-capture control, completion signal, request, use-case control and failure cause to
 * StillCaptureRequestControl.a and returns that result.
 */
package app.tracking

import androidx.camera.camera2.impl.StillCaptureRequestControl
import androidx.camera.camera2.impl.UseCaseCameraRequestControl
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import app.tracking.status.TrackingStatusReporter

// Several small callbacks share this class; kind picks which one runs.
internal class UploadBlockHandler(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val fourth: Any?,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(
        input: Any?,
    ): Any? {
        when (this.kind) {
            0 -> {
                val response = this.first as TrackingHttpResponse
                val blockedReason = this.second as String?
                val attendance = this.third as NativeTrackingSession
                val shouldTriggerGracefulStop = this.fourth as Ref.BooleanRef
                val body = input as JSONObject
                // Only mark the upload as blocked when the stored state still has the same authentication revision.
                if (response.authenticationRevision != body.optString("authenticationRevision")) {
                    return Unit
                }
                // A null blocked reason removes the key, because org.json's put with a null value
                // deletes the mapping.
                body.put("uploadBlockedReason", blockedReason)
                // The response's fingerprint takes priority, and the session's own fingerprint is
                // used only when the response has none.
                body.put(
                    "uploadBlockedCredential",
                    response.credentialFingerprint ?: TrackingStatusReporter.credentialFingerprint(attendance),
                )
                // The flag is set through the shared BooleanRef so the caller sees it after this
                // callback returns.
                shouldTriggerGracefulStop.element = true
                return Unit
            }
            else -> {
                val control = this.first as StillCaptureRequestControl
                val signal = this.second as async.CompletionSignal
                val request = this.third as StillCaptureRequestControl.CaptureRequest
                val useCaseControl = this.fourth as UseCaseCameraRequestControl
                val cause = input as Throwable?
                return StillCaptureRequestControl.a(control, signal, request, useCaseControl, cause)
            }
        }
    }
}
