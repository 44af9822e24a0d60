/*
 * Turns the outcome of a Google Play services Task into a reply on a Flutter MethodChannel.Result.
 * When the task completes, the listener hands the result and task to a static helper. When it
 * fails, it sends an error whose code and message depend on caseIndex.
 */
package plugin.callbacks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin

/**
 * Reports task outcomes to a Flutter [MethodChannel.Result]; [caseIndex] selects the failure format.
 */
class ResultFailureListener(
    val result: MethodChannel.Result,
    val caseIndex: Int,
) : OnFailureListener, OnCompleteListener<Any?> {

    override fun onComplete(task: Task<Any?>) {
        FlutterFirebaseCrashlyticsPlugin.h(result, task)
    }

    override fun onFailure(e: Exception) {
        // Case 0 sends the exception message, which can be null. Every other index, including
        // negative ones, sends toString(), which adds the exception class name in front of the
        // message.
        when (caseIndex) {
            0 -> {
                val message = e.message
                result.error("TASK_FAILURE", message, null)
            }

            else -> {
                val text = e.toString()
                result.error("FaceDetectorError", text, null)
            }
        }
    }
}
