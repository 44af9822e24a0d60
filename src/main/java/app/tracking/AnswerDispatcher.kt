package app.tracking

import android.os.Looper
import androidx.camera.video.internal.encoder.b_2
import app.tasks.DispatchTask

/** Hands an answer to [AnswerTask] on the main thread. */
internal class AnswerDispatcher(
    val owner: CaptureSettingsProvider,
    val encoder: b_2,
    val deadline: Long,
) : (CaptureSettingsResult) -> Unit {
    override fun invoke(p1: CaptureSettingsResult) {
        // The task captures the owner, encoder, deadline and this answer, so a posted run uses the
        // values of this call.
        val dispatch = AnswerTask(owner, encoder, deadline, p1)
        // Runs at once when already on the main thread, else posts to the owner's handler.
        if (Looper.myLooper() == Looper.getMainLooper()) dispatch.invoke()
        else owner.handler.post(DispatchTask(dispatch, 10))
    }
}
