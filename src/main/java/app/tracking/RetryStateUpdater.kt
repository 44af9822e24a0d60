/*
 * Updates stored retry state after an upload response. It counts failures and derives an
 * exponential backoff, which a Retry-After header or a 429 body's retryAfterSeconds can override.
 * The chosen delay is stored as retryTiming, marked server or ordinary_backoff, unless it would
 * undercut the minimum delay. The owner state JSON is edited in place.
 */
package app.tracking

import android.util.JsonReader
import android.util.JsonToken
import app.tracking.timing.JsonTimingHelper
import java.io.StringReader
import java.math.BigInteger
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONObject

internal class RetryStateUpdater(
    private val response: TrackingHttpResponse?,
    private val resetFailures: Boolean,
    private val minDelayMs: BigInteger,
    private val backoffPolicy: UploadPolicy,
    private val database: TrackingDatabase,
):  (JSONObject) -> Unit {
    override fun invoke(state: JSONObject) {
        // A response carrying an authentication revision that differs from the stored one changes
        // nothing.
        if (response?.authenticationRevision != null && response.authenticationRevision != state.optString("authenticationRevision")) return
        val hintName = response?.header("Retry-After")
        // Resetting without a Retry-After header only zeroes the counter; with a header, a delay
        // is still computed below.
        if (resetFailures && hintName == null) {
            state.put("failureCount", 0)
            // Stored retry timing is only cleared when no minimum delay applies.
            if (minDelayMs == BigInteger.ZERO) state.remove("retryTiming")
            return
        }
        val failures = if (resetFailures) 0 else state.optInt("failureCount", 0) + 1
        // Capping at 31 keeps the shift at most 30. With backoffInitialMs 1000 and three failures,
        // 1000 shifted by 2 gives 4000, then capped at backoffMaxMs.
        val safeFailures = failures.coerceAtMost(31)
        val initial = BigInteger.valueOf(backoffPolicy.backoffInitialMs)
        val ordinary = initial
            .shiftLeft((safeFailures - 1).coerceAtLeast(0))
            .min(BigInteger.valueOf(backoffPolicy.backoffMaxMs))
        val headerValue = hintName?.trim()
        // Without a header, a 429 body may carry retryAfterSeconds; an unreadable body counts as invalid.
        val retryAfter = headerValue ?: if (response != null && response.code == 429) kotlin.runCatching { JsonReader(StringReader(response.bodyText)).use {
            var value: String? = null
            it.beginObject()
            // The last occurrence wins; a non-numeric value becomes invalid, and a missing field
            // leaves null, meaning no server hint.
            while (it.hasNext()) if (it.nextName() == "retryAfterSeconds") {
                if (it.peek() == JsonToken.NUMBER) value = it.nextString() else {
                    it.skipValue()
                    value = "invalid"
                }
            } else it.skipValue()
            it.endObject()
            value
        } }.getOrDefault("invalid") else null
        val delimited: BigInteger? = if (headerValue != null) {
            val now = System.currentTimeMillis()
            if (Regex("[0-9]+").matches(headerValue)) {
                // Delta-seconds: a header of 120 gives 120000 ms.
                BigInteger(headerValue).multiply(BigInteger.valueOf(1000))
            } else {
                // HTTP-date: IMF-fixdate, RFC 850 (two-digit year, full day name) or asctime.
                runCatching {
                    val rfc850 = HttpDateFormats.rfc850.matchEntire(headerValue)
                    val asctime = HttpDateFormats.asctime.matchEntire(headerValue)
                    val match = HttpDateFormats.imfFixdate.matchEntire(headerValue) ?: rfc850 ?: asctime
                    if (match == null) {
                        null
                    } else {
                        val groups = match.groupValues
                        // An unknown month name gives index -1, so month 0, and LocalDateTime.of
                        // throws, which makes the header invalid.
                        val month = HttpDateFormats.months.indexOf(groups[if (asctime != null) 2 else 3]) + 1
                        val day = groups[if (asctime != null) 3 else 2].trim().toInt()
                        val hour = groups[if (asctime != null) 4 else 5].toInt()
                        val minute = groups[if (asctime == null) 6 else 5].toInt()
                        val second = groups[if (asctime == null) 7 else 6].toInt()
                        var year = groups[if (asctime != null) 7 else 4].toInt()
                        val current = Instant.ofEpochMilli(now).atOffset(ZoneOffset.UTC).toLocalDateTime()
                        // A two-digit year gets the current century added, and a date more than 50
                        // years ahead is moved back 100 years.
                        if (rfc850 != null) year += current.year / 100 * 100
                        var date = LocalDateTime.of(year, month, day, hour, minute, second)
                        if (rfc850 != null && date > current.plusYears(50)) date = date.minusYears(100)
                        val style = if (rfc850 != null) TextStyle.FULL else TextStyle.SHORT
                        // The weekday name must match the date; a mismatch throws inside
                        // runCatching and yields null.
                        require(date.dayOfWeek.getDisplayName(style, Locale.US) == groups[1])
                        // A past date gives zero delay, not a negative one.
                        BigInteger.valueOf(date.toInstant(ZoneOffset.UTC).toEpochMilli())
                            .subtract(BigInteger.valueOf(now))
                            .max(BigInteger.ZERO)
                    }
                }.getOrNull()
            }
        } else if (retryAfter != null && Regex("[0-9]+").matches(retryAfter)) {
            BigInteger(retryAfter).multiply(BigInteger.valueOf(1000))
        } else {
            null
        }
        // A hint that yields no delay is marked invalid, and ordinary backoff is used.
        if (retryAfter != null && delimited == null) state.put("timingDiagnostic", "invalid_server_retry")
        val timed = delimited ?: ordinary
        val serverDelay = delimited != null
        // A server delay may replace non-server timing even if it is shorter, since the minimum
        // drops to zero; replacing server timing still needs at least minDelayMs.
        val serverProhibits = serverDelay && state.optJSONObject("retryTiming")?.optString("source") != "server"
        val preservedMinimum = if (serverProhibits) BigInteger.ZERO else minDelayMs
        if (timed >= preservedMinimum) state.put(
            "retryTiming",
            JsonTimingHelper.buildTiming(
                database.receipts,
                timed,
                if (serverDelay) "server" else "ordinary_backoff",
            ),
        )
        // The capped count is stored, so it stops at 31.
        state.put("failureCount", safeFailures)
    }
}
