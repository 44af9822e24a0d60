@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.ops

import android.os.RemoteCallbackList
import androidx.room.IMultiInstanceInvalidationCallback
import androidx.room.MultiInstanceInvalidationService

class InvalidationCallbackList(val service: MultiInstanceInvalidationService) : RemoteCallbackList<IMultiInstanceInvalidationCallback>() {

        override fun onCallbackDied(callback: IMultiInstanceInvalidationCallback, cookie: Any) {
                // When a callback's process dies, its Int cookie is removed from service.clientNames.
                service.clientNames.remove(cookie as Int)
        }
}
