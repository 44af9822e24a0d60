/*
 * Exposes System.currentTimeMillis as a () -> Long clock function.
 */
package app.tracking

object CurrentTimeSource : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
