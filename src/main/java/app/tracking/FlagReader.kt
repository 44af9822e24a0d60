package app.tracking

import java.util.concurrent.atomic.AtomicBoolean

// Reads the current value of the flag.
class FlagReader(private val receiver: AtomicBoolean) : () -> Any {
    /**
     * The flag is read at call time, so each call sees the latest value.
     */
    override fun invoke(): Any = receiver.get()
}
