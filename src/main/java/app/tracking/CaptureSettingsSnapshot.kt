/*
 * Captures one check of location permissions and device location settings, and works out what
 * setup is still missing. The two status properties read the raw flags, requiredStep builds on
 * locationAccuracyStatus, and isReady is simply requiredStep being null. toJson writes the raw
 * fields alongside every derived value. Without verifiedAtMs both statuses report UNKNOWN, so such
 * a snapshot is never ready.
 */
package app.tracking

import android.os.Build
import org.json.JSONObject
import java.time.Instant

internal data class CaptureSettingsSnapshot(
    val settingsSatisfied: Boolean = false,
    val googleLocationAccuracyEnabled: Boolean = false,
    val fineGranted: Boolean = false,
    val coarseGranted: Boolean = false,
    val androidSdk: Int = Build.VERSION.SDK_INT,
    val verifiedAtMs: Long? = null,
    val resolutionAvailable: Boolean = false,
    val failureCode: String? = null,
) {
    val locationAccuracyStatus: LocationAccuracyState
        get() = when {
            verifiedAtMs == null -> LocationAccuracyState.UNKNOWN
            settingsSatisfied && googleLocationAccuracyEnabled -> LocationAccuracyState.VERIFIED_GRANTED
            else -> LocationAccuracyState.SETTINGS_OPENED_UNVERIFIED
        }

    val preciseLocationStatus: LocationAccuracyState
        get() = when {
            // Before Android 12 there is no separate precise-location grant, so this check comes
            // before the verification check.
            androidSdk < Build.VERSION_CODES.S -> LocationAccuracyState.NOT_APPLICABLE
            verifiedAtMs == null -> LocationAccuracyState.UNKNOWN
            fineGranted -> LocationAccuracyState.VERIFIED_GRANTED
            else -> LocationAccuracyState.SETTINGS_OPENED_UNVERIFIED
        }

    val isReady: Boolean get() = requiredStep == null

    val requiredStep: String? get() = when {
        // Order matters: SDK 31 with coarse but not fine gives preciseLocation, while the same
        // grants on SDK 30 give locationWhileUsing. With fine granted but no verification, the
        // step is locationAccuracy.
        !fineGranted && androidSdk >= Build.VERSION_CODES.S && coarseGranted -> "preciseLocation"
        !fineGranted -> "locationWhileUsing"
        locationAccuracyStatus != LocationAccuracyState.VERIFIED_GRANTED -> "locationAccuracy"
        else -> null
    }

    fun toJson(): JSONObject =
        JSONObject()
            .put("settingsSatisfied", settingsSatisfied)
            .put("googleLocationAccuracyEnabled", googleLocationAccuracyEnabled)
            .put("fineGranted", fineGranted)
            .put("coarseGranted", coarseGranted)
            .put("androidSdk", androidSdk)
            .put("locationAccuracy", locationAccuracyStatus.wire)
            .put("preciseLocation", preciseLocationStatus.wire)
            .put("requiredStep", requiredStep ?: JSONObject.NULL)
            .put("resolutionAvailable", resolutionAvailable)
            .put("verifiedAt", verifiedAtMs?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
            .put("failureCode", failureCode ?: JSONObject.NULL)
            .put("ready", isReady)
}
