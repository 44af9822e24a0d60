package util

internal object TrackingUtils {
    // The outcome a policy cache read reports when it failed with an Error instead of an Exception.
    fun outcomeFor(error: Throwable): String = if (error is OutOfMemoryError) "policy_cache_too_large" else "defaults"
}
