/*
 * Returns the Activity held by a Flutter plugin binding and adds activity-result listeners to that
 * same binding, reading binding.activity again on each call.
 */
package plugin.callbacks

import android.app.Activity
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class AttachedActivityProvider(val binding: ActivityPluginBinding) : ActivityProvider {

    override fun activity(): Activity {
        val activity: Activity = binding.activity
        return activity
    }

    override fun addActivityResultListener(listener: UpdateResultListener) {
        binding.addActivityResultListener(listener)
    }
}
