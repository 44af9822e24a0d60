package callbacks

import android.util.Log

/**
 * Shared callbacks that capture nothing, picked by kind. Kind 27 logs a failed check-out drain
 * step for an owner.
 */
class SharedCallback(private val kind: Int) : (Any?, Any?) -> Any? {
    override fun invoke(first: Any?, second: Any?): Any? {
        when (kind) {
            27 -> runCatching { Log.e("TrackingStorage", "checkout_drain_failed", second as? Throwable) }
        }
        return Unit
    }
}
