/*
 * Names an autostart target by id, package name and class name.
 */
package app.tracking

internal data class OemAutostartTarget(
    val id: String,
    val packageName: String,
    val className: String,
)
