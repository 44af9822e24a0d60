/*
 * Removes leftovers of an older wake mechanism: files in two wake-debt directories, WorkManager
 * jobs under one tag and a pending deadline alarm. Each step runs inside runCatching so one
 * failure does not stop the others. The directory counts and the two success flags are combined at
 * the end, and cleaned is set only when nothing was refused and both cancellations succeeded.
 */
package app.tracking

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.WorkManager
import com.pelnetec.pelnetec_mobile.tracking.TrackingDeadlineReceiver
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object LegacyWakeCleaner {
    // Set once the legacy wake files, work and alarm have all been removed.
    val cleaned = AtomicBoolean(false)
    val cleaning = AtomicBoolean(false)

    fun cleanLegacyWake(context: Context) {
        // distinctBy drops one entry when both paths resolve to the same directory, so its files
        // are not counted twice.
        val legacyDirectories = listOf(
            File(context.noBackupFilesDir, "kf-tracking-wake-debt"),
            File(context.filesDir, "kf-tracking-wake-debt"),
        ).distinctBy { it.absolutePath }
        var deleted = 0
        var refused = 0
        legacyDirectories.forEach { directory ->
            val counts = when {
                // A missing directory means nothing to do; a listing that throws or returns null
                // counts as one refusal, so cleanup cannot be complete.
                !directory.exists() -> 0 to 0
                else -> runCatching { directory.listFiles() }.getOrNull()?.let { children ->
                    var files = 0
                    var rejected = 0
                    children.forEach { child ->
                        val removed = runCatching { child.deleteRecursively() || !child.exists() }.getOrDefault(false)
                        if (removed) files += 1 else rejected += 1
                    }
                    files to rejected
                } ?: (0 to 1)
            }
            deleted += counts.first
            refused += counts.second
        }
        // Blocks up to ten seconds for the cancellation to finish; a timeout or error makes
        // workCancelled false.
        val workCancelled = runCatching {
            WorkManager.getInstance(context)
                .cancelAllWorkByTag("com.pelnetec.pelnetec_mobile.tracking.TrackingWakeContinuationWorker")
                .result
                .get(10_000, TimeUnit.MILLISECONDS)
        }.isSuccess
        val alarmCancelled = runCatching {
            val intent = Intent(context, TrackingDeadlineReceiver::class.java)
                .setAction("com.pelnetec.tracking.DEADLINE")
            // FLAG_NO_CREATE yields null when no matching alarm intent exists, so there is nothing
            // to cancel and the step still succeeds.
            val pending = PendingIntent.getBroadcast(
                context,
                9142,
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            if (pending != null) {
                context.getSystemService(AlarmManager::class.java)?.cancel(pending)
                pending.cancel()
            }
        }.isSuccess
        val cleanupComplete = refused == 0 && workCancelled && alarmCancelled
        // Logs only when something was found or a step failed, so repeated clean runs stay quiet.
        if (deleted > 0 || refused > 0 || !cleanupComplete) {
            Log.i("TrackingWake", "legacy_wake_cleanup deleted=$deleted refused=$refused work=$workCancelled alarm=$alarmCancelled")
        }
        if (cleanupComplete) {
            cleaned.set(true)
        }
    }
}
