/*
 * Wraps an alert's string map. Every accessor reads through getField, which trims values and turns
 * a missing key or the literal "null" into an empty string.
 */
package app.jobalert

import org.json.JSONObject

class JobAlertPayload(private val data: Map<String, String>) {

    fun getField(key: String): String {
        val value = data[key]?.trim()
        return value?.takeUnless { it == "null" } ?: ""
    }

    fun field(key: String): String = getField(key)

    fun getNotificationId(): Int {
        val seed = getField("notification_id").ifEmpty {
            "job:${getField("job_id")}"
        }
        // Without a notification_id, "job:" plus the job id is hashed. The mask clears the sign
        // bit, so a hash of -5 becomes 2147483643.
        return seed.hashCode() and Int.MAX_VALUE
    }

    fun isMultiJob(): Boolean =
        jobCount > 1 || getField("job_id").isEmpty()

    val jobCount: Int
        get() = getField("job_count").toIntOrNull()
            ?: if (getField("job_id").isEmpty()) 0 else 1

    fun toJsonString(): String = JSONObject(data).toString()

    companion object {
        // Payload keys an alert may carry.
        val knownKeys = listOf(
            "type", "notification_id", "job_id", "job_count", "title", "body",
            "sent_at", "company_name", "job_number", "customer_name", "area",
            "scheduled_at", "job_type", "accept_owed", "first_job_number",
            "last_job_number", "scheduled_from", "scheduled_to", "ring", "test",
        )
    }
}
