/*
 * Builds a snapshot of the location permissions and the system location switch for capture, and
 * keeps the latest one. The single instance is created lazily from the application context. Each
 * snapshot call reads the permissions and the switch again instead of reusing latestSnapshot.
 */
package app.tracking

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/** Reads what capture needs (location permissions and the location switch) as a snapshot. */
internal class CaptureSettingsProvider private constructor(private val context: Context) {
    val handler = Handler(Looper.getMainLooper())

    /**
     * Written by every snapshot call; volatile, so other threads see the newest one.
     */
    @Volatile var latestSnapshot: CaptureSettingsSnapshot? = null

    /**
     * Without Play services the platform location switch stands for both the settings check and
     * Google Location Accuracy.
     */
    fun snapshot(): CaptureSettingsSnapshot {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // A missing LocationManager or a failing call counts as location off.
        val enabled = runCatching { context.getSystemService(LocationManager::class.java)?.isLocationEnabled }.getOrNull() ?: false
        // Permissions affect neither settingsSatisfied nor the failure code. With the switch off,
        // resolution is offered and the code is location_disabled.
        return CaptureSettingsSnapshot(
            settingsSatisfied = enabled,
            googleLocationAccuracyEnabled = enabled,
            fineGranted = fine,
            coarseGranted = coarse,
            verifiedAtMs = System.currentTimeMillis(),
            resolutionAvailable = !enabled,
            failureCode = if (enabled) null else "location_disabled",
        ).also { latestSnapshot = it }
    }

    companion object {
        @Volatile private var instance: CaptureSettingsProvider? = null

        /**
         * The volatile read skips the lock once the instance is set; the second check under the
         * lock stops two threads from creating two instances.
         */
        fun getInstance(context: Context): CaptureSettingsProvider =
            instance ?: synchronized(this) {
                instance ?: CaptureSettingsProvider(context.applicationContext).also { instance = it }
            }
    }
}
