package app.core

import android.content.BroadcastReceiver
import app.tracking.ExpiryListener

object CapturePolicy {
    /** Keeps the receiver's broadcast open until the check it started has finished. */
    fun completionFor(receiver: BroadcastReceiver): ExpiryListener {
        val pending = receiver.goAsync()
        return ExpiryListener { pending?.finish() }
    }
}
