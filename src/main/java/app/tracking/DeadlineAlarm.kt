/*
 * Holds at most one armed deadline for the tracking service and fires it when an intent with the
 * matching token arrives at or after that elapsed-realtime deadline. Firing clears the deadline,
 * logs how late it ran and passes the wake lock and token to onDeadline. close cancels any pending
 * alarm intent. Both are synchronized on the instance.
 */
package app.tracking

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.os.SystemClock
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import org.json.JSONObject

internal class DeadlineAlarm(
    private val service: PelneTecTrackingService,
    private val onDeadline: ServiceLambda,
    val logger: TrackingJsonCallback
) : AutoCloseable {
    private val alarms = service.getSystemService(AlarmManager::class.java)!!
    var alarmMode: String = "none"
    var alarmIntent: PendingIntent? = null
    var deadline: DeadlineToken? = null

    @Synchronized
    fun fireIfDue(intent: Intent, wakeLock: WakeLockDeadline): Boolean {
        val pending = deadline ?: return false
        if (intent.getStringExtra("token") != pending.token) return false
        val now = SystemClock.elapsedRealtime()
        if (now < pending.deadlineMs) return false
        // Cleared before the callback runs, so a duplicate intent returns false.
        deadline = null
        alarmIntent = null
        logger.invoke(
            JSONObject()
                .put("event", "fired")
                .put("ownerKey", pending.ownerKey)
                .put("deadlineAlarmMode", alarmMode)
                .put("deadlineElapsedMs", pending.deadlineMs)
                .put("firedElapsedMs", SystemClock.elapsedRealtime())
                .put("latenessMs", SystemClock.elapsedRealtime() - pending.deadlineMs)
        )
        try {
            onDeadline.invoke(wakeLock, pending)
        } catch (e: Exception) {
            // Only a throwing callback has the wake lock closed here; on success this method
            // leaves it open.
            wakeLock.close()
            throw e
        }
        return true
    }

    @Synchronized
    override fun close() {
        alarmIntent?.let(alarms::cancel)
        alarmIntent = null
        deadline = null
        // Identity check: closing a replaced alarm leaves the newer current untouched.
        if (current === this) {
            current = null
        }
    }

    companion object {
        @Volatile
        var current: DeadlineAlarm? = null
    }
}
