/*
 * Builds the single-line notification body for a job alert from the payload fields, the localized
 * strings and the profile's display settings. buildBody handles two cases. A multi-job payload
 * gives a job-number range plus a day label or day range. A single job gives customer, area and a
 * day label with an optional time. It parses schedule text with datePattern and parseDate, and
 * computes "today" in a zone taken from the payload offset, the profile or the device.
 * formatDayLabel turns dates into today/tomorrow or a formatted date, and newJobsText picks plural
 * forms for the job count.
 */
package app.jobalert

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Single-line body composition; pure and SDK-free. */
object NotificationTextFormatter {
    /**
     * Groups 1–3 hold year, month and day. Groups 4 and 5 hold the optional hour and minute, and
     * seconds and fractions are matched but not captured. Group 6 holds an optional "Z" or ±hhmm
     * offset, with or without a colon. For example, "T14:30+0200" gives "14", "30" and "+0200".
     */
    val datePattern = Regex("^(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::\\d{2}(?:\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?)?\$")

    /**
     * Takes the regex groupValues, where index 0 is the whole match. The digits always parse, but
     * an impossible date such as month 13 returns null.
     */
    fun parseDate(day: List<String>): LocalDate? =
        try {
            LocalDate.of(day[1].toInt(), day[2].toInt(), day[3].toInt())
        } catch (e: DateTimeException) {
            null
        }

    fun formatDayLabel(
        day: LocalDate,
        today: LocalDate,
        strings: RequestBuilder,
        profile: ListenerSet
    ): String {
        return when (day) {
            today -> strings.text("today")
            today.plusDays(1) -> strings.text("tomorrow")
            else -> {
                // checkThreadEnabled chooses month-first order; otherwise the day comes first.
                val pattern = if (profile.checkThreadEnabled) "MMM d" else "d MMM"
                val locale = Locale.forLanguageTag(profile.applicationThread as String)
                day.format(DateTimeFormatter.ofPattern(pattern, locale))
            }
        }
    }

    /** Locale plural category for "new jobs", with a usable default when a
     *  translation only carries `other`. Slovak has one/few/other; romanian
     *  one/few/other. */
    fun newJobsText(payload: JobAlertPayload, strings: RequestBuilder): String {
        // Single-job payloads, and counts of one or fewer, use the singular "newJob" string.
        if (!payload.isMultiJob() || payload.jobCount <= 1) return strings.text("newJob")
        val n = payload.jobCount
        val lang = strings.method
        val category = when {
            // In Slovak, 2–4 maps to "few"; 0 and 5 or more map to "other".
            lang == "sk" -> when (n) { 1 -> "one"; in 2..4 -> "few"; else -> "other" }
            lang == "ro" -> when {
                n == 1 -> "one"
                // 0, or n mod 100 in 2..19, is "few" (CLDR). So 2 gives few, 20 gives other,
                // and 101 gives other.
                n == 0 || (n % 100) in 2..19 -> "few"
                else -> "other"
            }
            else -> if (n == 1) "one" else "other"
        }
        // Falls back to the "other" template, then to the singular text. "{}" is replaced by the
        // count, so a template "{} jobs" with count 7 gives "7 jobs".
        val template = (strings.annotations["newJobs.$category"] ?: strings.annotations["newJobs.other"]) as String?
            ?: return strings.text("newJob")
        return template.replace("{}", n.toString())
    }

    /** Single-line body; non-blank segments are joined with ` · `. */
    fun buildBody(payload: JobAlertPayload, strings: RequestBuilder, profile: ListenerSet, now: Long): String {
        // The profile's zone id. Null means the device zone is used.
        val tz = profile.listeners as String?
        if (payload.getField("test") == "1") return strings.text("testBody")
        var dayLabel = ""
        val segments: List<String>
        if (payload.isMultiJob()) {
            // Uses the first number, or the last if the first is empty, or the "jobRange" text
            // when both are present and differ.
            var number = payload.getField("first_job_number")
            val last = payload.getField("last_job_number")
            if (number.isEmpty()) {
                number = last
            } else if (last.isNotEmpty() && last != number) {
                number = strings.replacePlaceholders("jobRange", "first" to number, "last" to last)
            }
            // Without a parsable start date the day label stays empty, and only the number is
            // shown.
            val firstDate = datePattern.find(payload.getField("scheduled_from").trim())?.groupValues?.let { parseDate(it) }
            if (firstDate != null) {
                // A missing or invalid end date counts as a one-day range.
                val lastDate = datePattern
                    .find(payload.getField("scheduled_to").trim())?.groupValues?.let { parseDate(it) }
                    ?: firstDate
                val today = Instant.ofEpochMilli(now)
                    .atZone(try {
                        // An invalid zone id falls back to the device zone instead of failing.
                        if (tz == null) ZoneId.systemDefault() else ZoneId.of(tz)
                    } catch (e: Exception) {
                        ZoneId.systemDefault()
                    })
                    .toLocalDate()
                // Today followed by tomorrow gets its own combined string. Every other multi-day
                // span uses the "dayRange" text with two day labels.
                dayLabel = when {
                    lastDate == firstDate -> formatDayLabel(firstDate, today, strings, profile)
                    firstDate == today && lastDate == today.plusDays(1) -> strings.text("todayAndTomorrow")
                    else -> strings.replacePlaceholders("dayRange", "from" to formatDayLabel(firstDate, today, strings, profile), "to" to formatDayLabel(lastDate, today, strings, profile))
                }
            }
            segments = listOf(number, dayLabel)
        } else {
            val customer = payload.getField("customer_name")
            val area = payload.getField("area")
            val timeMatch = datePattern.find(payload.getField("scheduled_at").trim())
            var timePart = ""
            val day = timeMatch?.groupValues?.let { parseDate(it) }
            if (day != null) {
                val match = timeMatch!!.groupValues
                val offsetPart = match[6]
                var os: ZoneOffset? = null
                if (offsetPart.isNotEmpty()) {
                    if (offsetPart == "Z") os = ZoneOffset.UTC else {
                        // Normalises "+0530" or "+05:30" to "+05:30". An out-of-range offset
                        // throws here and leaves os null.
                        val flat = offsetPart.replace(":", "")
                        try {
                            os = ZoneOffset.of(flat.substring(0, 3) + ":" + flat.substring(3, 5))
                        } catch (e: Exception) {
                            // falls back to the profile or device zone below
                        }
                    }
                }
                // "Today" is taken at the scheduled time's own offset, so the day label matches
                // the calendar day that time was written in.
                val today = if (os != null) {
                    Instant.ofEpochMilli(now).atOffset(os).toLocalDate()
                } else {
                    Instant.ofEpochMilli(now)
                        .atZone(
                            try {
                                if (tz == null) ZoneId.systemDefault() else ZoneId.of(tz)
                            } catch (e: Exception) {
                                ZoneId.systemDefault()
                            }
                        )
                        .toLocalDate()
                }
                dayLabel = formatDayLabel(day, today, strings, profile)
                if (match[4].isNotEmpty()) {
                    val h = match[4].toInt()
                    val min = match[5].toInt()
                    // Out-of-range times such as 25:10 keep the day label with no time.
                    if (h <= 23 && min <= 59) {
                        val mm = min.toString().padStart(2, '0')
                        // With released set, the clock is 24-hour and zero-padded, so 9:05 shows
                        // as "09:05".
                        timePart = if (profile.released) {
                            "${h.toString().padStart(2, '0')}:$mm"
                        } else {
                            // Hour 0 shows as 12 AM, hour 12 as 12 PM and hour 13 as 1 PM.
                            val h12 = h % 12
                            "${if (h12 == 0) 12 else h12}:$mm ${if (h < 12) "AM" else "PM"}"
                        }
                        dayLabel = strings.replacePlaceholders("dayAtTime", "day" to dayLabel, "time" to timePart)
                    }
                }
            }
            segments = listOf(customer, area, dayLabel)
        }
        // Blank segments are dropped, so an empty area leaves just the customer and the day label
        // joined by one separator.
        return segments.filterNot { it.isBlank() }.joinToString(" · ")
    }
}
