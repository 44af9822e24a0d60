/*
 * Checks location permission and then starts a foreground service with the given intent. The
 * object can be called as a function taking a Context and an Intent.
 */
package app.tracking

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object CaptureKeyNative : (Context, Intent) -> Unit {
    /**
     * Starts the tracking service in the foreground. Throws [SecurityException]
     * when neither fine nor coarse location permission is granted.
     */
    override fun invoke(
        context: Context,
        intent: Intent,
    ) {
        val fineGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarseGranted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Either permission alone is enough. The exception is thrown only when both checks fail,
        // and in that case the service is never started.
        if (
            fineGranted != PackageManager.PERMISSION_GRANTED &&
            coarseGranted != PackageManager.PERMISSION_GRANTED
        ) {
            throw SecurityException("foreground_location_permission_missing")
        }
        // A service started this way must call startForeground shortly after it starts, or the
        // platform stops it.
        ContextCompat.startForegroundService(context, intent)
    }
}
