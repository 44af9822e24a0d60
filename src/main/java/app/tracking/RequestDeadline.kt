/*
 * Enforces one time budget over a set of OkHttp calls. When the budget expires, a shared scheduler
 * calls fail, which marks the deadline timed out and cancels each registered call. Callers poll
 * throwIfTimedOut between steps and close the deadline when done.
 */
package app.tracking

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal class RequestDeadline(
    timeoutMillis: Long = 75000L,
    internal val usePolicyTimeout: Boolean = false,
) : AutoCloseable {
    private val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
    /**
     * Set only by the first fail, so later failures keep the first message.
     */
    internal val timedOut = AtomicBoolean(false)
    internal val calls = ConcurrentHashMap.newKeySet<okhttp3.Call>()
    @Volatile
    internal var failureMessage: String? = null

    // Cancels every registered call once the deadline passes.
    private val timeoutTask = scheduler.schedule(
        {
            fail(if (usePolicyTimeout) "policy_timeout" else "http_operation_timeout")
        },
        timeoutMillis,
        TimeUnit.MILLISECONDS,
    )

    fun fail(message: String) {
        if (timedOut.compareAndSet(false, true)) failureMessage = message
        calls.forEach { it.cancel() }
    }

    override fun close() {
        timeoutTask.cancel(false)
        calls.forEach { it.cancel() }
        calls.clear()
    }

    fun throwIfTimedOut() {
        if (remainingMillis() <= 0L) {
            fail(if (usePolicyTimeout) "policy_timeout" else "http_operation_timeout")
        }
        // Falls back to the default text because another thread may see timedOut set before
        // failureMessage is written.
        if (timedOut.get()) throw IOException(failureMessage ?: if (usePolicyTimeout) "policy_timeout" else "http_operation_timeout")
    }

    /**
     * Clamped at zero, so a deadline that has passed yields 0 rather than a negative value.
     */
    fun remainingMillis(): Long =
        TimeUnit.NANOSECONDS.toMillis((deadlineNanos - System.nanoTime()).coerceAtLeast(0L))

    private companion object {
        val scheduler = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory(1))
    }
}
