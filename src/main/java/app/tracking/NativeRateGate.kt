package app.tracking

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Tag read by NativeRateLimitInterceptor. The first network attempt was admitted before the call
 * started, so it passes once; a retry or follow-up attempt must reserve its own slot.
 */
internal class NativeRateGate(private val admission: () -> Boolean) {
    val bypassOnce = AtomicBoolean(true)

    fun admit(): Boolean = admission()
}
