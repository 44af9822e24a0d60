package plugin.callbacks

import android.app.Activity

/**
 * What the in-app update plugin needs from the Flutter activity binding.
 */
interface ActivityProvider {
    fun activity(): Activity

    fun addActivityResultListener(listener: UpdateResultListener)
}
