package plugin.callbacks

import android.content.Intent
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * The in-app update plugin: [updateType] is the flow asked for (1 immediate, 0 flexible, -1
 * none), [starter] the update manager once created, [updateInfo] the last info reported to
 * Flutter.
 */
class UpdateResultListener(val provider: ActivityProvider) : PluginRegistry.ActivityResultListener {
    var updateType: Int = -1
    var starter: a3.e_2? = null
    var updateInfo: a3.a_2? = null

    /** Replies with the update info map of [SwitchedCallback] case 1, or TASK_FAILURE. */
    fun checkForUpdate(result: MethodChannel.Result) {
        val manager = starter ?: a3.e_2(provider.activity()).also {
            starter = it
            provider.addActivityResultListener(this)
        }
        manager.b()
            .addOnSuccessListener { SwitchedCallback(1, this, result).invoke(it) }
            .addOnFailureListener(ResultFailureListener(result, 0))
    }

    /** Restarts an immediate update that was left while in progress (case 0). */
    fun onResume() {
        val manager = starter ?: return
        val activity = provider.activity()
        manager.b().addOnSuccessListener { SwitchedCallback(0, this, activity).invoke(it) }
    }

    // Flows are started without a request code, so no result is recognised as theirs.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
