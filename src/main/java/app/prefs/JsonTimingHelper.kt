package app.prefs

import app.jobalert.ListenerSet
import org.json.JSONObject

/**
 * Reads the alert profile that Dart stores under "profile" in the pelnetec_job_alert prefs. A
 * missing profile, or a missing key, gives the default: English, no app name, no colour or large
 * icon, 24-hour times, day-first dates and the device time zone.
 */
object JsonTimingHelper {
    fun fromJson(json: JSONObject?): ListenerSet {
        // Only non-null string values of "strings" are kept as overrides.
        val overrides = LinkedHashMap<String, String>()
        json?.optJSONObject("strings")?.let { strings ->
            for (key in strings.keys()) {
                if (!strings.isNull(key)) overrides[key] = strings.optString(key)
            }
        }
        return ListenerSet(
            json.text("language")?.ifBlank { null } ?: "en",
            json.text("appName") ?: "",
            json.text("companyName") ?: "",
            // Colours are ARGB, so 0xFF2E7D32 arrives as a long and is narrowed to its int bits.
            if (json != null && json.has("color") && !json.isNull("color")) json.optLong("color").toInt() else null,
            json.text("notificationLargeIconPath")?.ifBlank { null },
            json?.optBoolean("use24HourFormat", true) ?: true,
            json?.optBoolean("monthFirst", false) ?: false,
            json.text("timeZone")?.ifBlank { null },
            overrides,
            json,
        )
    }

    private fun JSONObject?.text(key: String): String? =
        if (this == null || isNull(key)) null else optString(key)
}
