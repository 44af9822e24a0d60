package app.tracking

/** Told once when a watchdog check has finished, timed out or was rejected. */
fun interface ExpiryListener {
    fun onFinished()
}
