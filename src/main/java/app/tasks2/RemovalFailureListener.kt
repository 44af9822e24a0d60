package app.tasks2

import app.tracking.ExpiryListener
import app.tracking.WakeLockDeadline

/** Kind 5: once the check is over, releases the wake lease, then tells the receiver. */
class RemovalFailureListener(
    private val kind: Int,
    private val listener: ExpiryListener?,
    private val lease: WakeLockDeadline,
) : ExpiryListener {
    override fun onFinished() {
        try {
            if (kind == 5) lease.close()
        } finally {
            listener?.onFinished()
        }
    }
}
