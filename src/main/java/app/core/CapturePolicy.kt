package app.core

import android.app.ActivityManager
import android.content.BroadcastReceiver
import app.tracking.ExpiryListener
import com.pelnetec.pelnetec_mobile.jobalert.JobAlertActivity

object CapturePolicy {
    /** The job alert screen now showing; it sets itself on create and clears itself on destroy. */
    @Volatile
    var currentAlertActivity: JobAlertActivity? = null

    /** Whether this app's process is in the foreground, that is one of its screens is in front. */
    val inForeground: Boolean
        get() = ActivityManager.RunningAppProcessInfo().also(ActivityManager::getMyMemoryState).importance ==
            ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND

    /** Keeps the receiver's broadcast open until the check it started has finished. */
    fun completionFor(receiver: BroadcastReceiver): ExpiryListener {
        val pending = receiver.goAsync()
        return ExpiryListener { pending?.finish() }
    }
}
