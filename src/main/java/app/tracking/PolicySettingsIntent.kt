/*
 * Holds a package name and class name as one value.
 */
package app.tracking

data class PolicySettingsIntent(
    val packageName:String,
    val className:String,
)
