/*
 * Suspend callback that ignores its z_2 argument and refreshes PrefsSource.
 */
package app.ops

import p6.z_2

class DriverLambda(private val async: PrefsSource) : suspend (z_2) -> Unit {
        override suspend fun invoke(scope: z_2) {
                async.refresh()
        }
}
