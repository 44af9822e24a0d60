/*
 * Carries a tracking-disabled flag together with an optional reason, which may be null.
 */
package app.tracking

internal data class CaptureKillSwitch(val trackingDisabled: Boolean, val reason: String?)
