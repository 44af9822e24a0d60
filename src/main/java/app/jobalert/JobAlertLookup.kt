/*
 * Returns the first JobAlertAction whose wire value exactly matches name, else null.
 */
package app.jobalert

class JobAlertLookupKt {
internal fun findByName(name: String): JobAlertAction? =
    JobAlertAction.entries.firstOrNull { it.wire == name }
}
