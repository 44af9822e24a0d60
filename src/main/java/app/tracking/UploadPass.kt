/*
 * Pairs an upload success flag with a map from string keys to lifecycle states.
 */
package app.tracking

internal data class UploadPass(
    val uploadsSucceeded: Boolean,
    val statuses: Map<String, LifecycleState>,
)
