/*
 * Outcome of a location settings check. The secondary constructor builds a failure with both flags
 * false and no resolution.
 */
package app.tracking

data class CaptureSettingsResult(
    val settingsSatisfied: Boolean,
    val googleLocationAccuracyEnabled: Boolean,
    val resolution: ((Any?, Any?) -> Any?)?,
    val failureCode: String?
) {
    constructor(failureCode: String?) : this(false, false, null, failureCode)
}
