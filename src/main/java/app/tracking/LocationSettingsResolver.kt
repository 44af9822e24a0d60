package app.tracking

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference

/**
 * Opens the settings screen or permission request a location step needs, from the attached
 * activity; one resolution at a time.
 */
internal class LocationSettingsResolver(val context: Context) {
    @Volatile var activityRef: WeakReference<Activity?> = WeakReference(null)
    /** Replaces the default settings screen when set. */
    @Volatile var settingsOpener: ((Activity, Int) -> Unit)? = null
    @Volatile var resolutionInProgress = false
    @Volatile var lastState: LocationReadiness? = null
}
