package app.ops

import android.os.RemoteCallbackList
import androidx.room.MultiInstanceInvalidationService

class InvalidationCallbackList(val service: MultiInstanceInvalidationService) : RemoteCallbackList<KillSwitch>() {

        override fun onCallbackDied(callback: KillSwitch, cookie: Any) {
                // When a callback's process dies, its Int cookie is removed from service.k.
                service.k.remove(cookie as Int)
        }
}
