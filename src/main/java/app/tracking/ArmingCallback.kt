/*
 * Adapts the outcome of a Play services task into survival-armament reports. Failure and
 * cancellation both forward the constructor's flag to SurvivalArmer.reportArmFailure, and then
 * returns the task unchanged unless it runs on Android O or later with an integer result of 402.
 */
package app.tracking

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.util.PlatformVersion
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import concurrency.TaskExecutor
import continuations.TaskContinuation

/**
 * enabled is the armed state to record. SurvivalArmer passes the opposite of the state it
 * requested.
 */
class ArmingCallback(
    val context: Context,
    val token: Any,
    val enabled: Boolean,
) : OnFailureListener, OnCanceledListener, Continuation<Any?, Any?> {
    /**
     * Only the exception's simple class name is recorded, for example IOException, and not its
     * message.
     */
    override fun onFailure(error: Exception) = SurvivalArmer.reportArmFailure(context, token as String, enabled, error.javaClass.simpleName)
    override fun onCanceled() = SurvivalArmer.reportArmFailure(context, token as String, enabled, "cancelled")
    /**
     * The result is cast to Int before the comparison.
     */
    override fun then(task: Task<Any?>): Any? =
        if (PlatformVersion.isAtLeastO() && (task.getResult() as Int) == 402)
            com.google.firebase.messaging.i_2.a(context, token as Intent, enabled).continueWith(TaskExecutor(1), TaskContinuation(23)) else task
}
