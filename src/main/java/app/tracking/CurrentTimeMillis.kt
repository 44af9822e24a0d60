/*
 * Supplies wall-clock milliseconds as a shared function value.
 */
package app.tracking

class CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
    companion object { @JvmField val CURRENT_TIME: () -> Long = CurrentTimeMillis() }
}
