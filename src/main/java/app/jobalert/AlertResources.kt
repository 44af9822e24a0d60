/*
 * Decides how an incoming job alert is shown, builds the notifications, and records alert state in
 * the "pelnetec_job_alert" shared preferences. handleIncomingAlert first claims the alert, then
 * picks one of three paths: a silent plain notification for stale alerts, a ringing notification
 * through ringAlert, or a sounding plain notification when ringing fails. ringAlert stores the
 * alert under "ringing" and schedules follow-up work for when the ring ends. showMissedAlert,
 * dismissAlert and dismissRingingAlerts later read and update that same state. Each PendingIntent
 * gets a request code derived from the alert's notification id, so actions of different alerts
 * never overwrite each other.
 */
package app.jobalert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.prefs.JsonTimingHelper
import app.ops.LambdaAdapter
import app.support.AlertSupport
import app.core.CapturePolicy
import app.tracking.storage.TrackingStorageHelper
import com.pelnetec.pelnetec_mobile.MainActivity
import com.pelnetec.pelnetec_mobile.R
import com.pelnetec.pelnetec_mobile.jobalert.JobAlertActionReceiver
import com.pelnetec.pelnetec_mobile.jobalert.JobAlertActivity
import com.pelnetec.pelnetec_mobile.jobalert.JobAlertMissedWorker
import org.json.JSONObject
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import java.util.concurrent.TimeUnit

object AlertResources {

    /**
     * Uses the platform vibration format: a 0 ms delay, then five cycles of 600 ms on and 400 ms
     * off, which is 5000 ms in all.
     */
    val vibrationPattern = longArrayOf(0, 600, 400, 600, 400, 600, 400, 600, 400, 600, 400)
    /**
     * Created on first use and bound to the main looper, so the delayed AlertTask posted by
     * ringAlert runs on the main thread.
     */
    val ringHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Merges strings in three layers, and later layers win. The bundled English strings come
     * first, then the strings for the profile language, then the profile overrides. For example, a
     * key set to "Open" in English and to an empty override stays "Open".
     */
    fun createStrings(context: Context, profile: ListenerSet): RequestBuilder {
        val pack = LambdaAdapter(context, 3)
        val values = HashMap<Any?, Any?>()
        values.putAll(pack("en") as Map<*, *>)

        val profileLanguage = profile.applicationThread as String
        // English is already loaded, so loading it again is skipped.
        if (profileLanguage != "en") values.putAll(pack(profileLanguage) as Map<*, *>)

        // Only non-empty overrides from the profile replace the bundled strings.
        val overrides = LinkedHashMap<Any?, Any?>()
        for ((key, value) in profile.pendingEvents as Map<*, *>) {
            if ((value as String).isNotEmpty()) overrides[key] = value
        }
        values.putAll(overrides)
        return RequestBuilder(profileLanguage, values)
    }

    /**
     * Returns without changes when the channel already exists, so a later change of app name never
     * renames it. A profile named "X" gives "X notifications", and an empty name gives
     * "Notifications".
     */
    fun ensureNotificationChannel(context: Context, profile: ListenerSet) {
        val appName = profile.handler as String
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel("pelnetec_notifications") != null) return
        val name = if (appName.isEmpty()) "Notifications" else "$appName notifications"
        manager.createNotificationChannel(
            NotificationChannel(
                "pelnetec_notifications",
                name,
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    /**
     * Runs before every ring. Android keeps the sound, vibration and importance of a channel that
     * already exists and updates only its name and description, so new string values still reach
     * the user.
     */
    fun createRingChannel(context: Context, strings: RequestBuilder) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channelName = strings.text("channelName").ifEmpty { "New job alerts" }
        val channel = NotificationChannel(
            "pelnetec_job_alert",
            channelName,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = strings.text("channelDescription")
            enableVibration(true)
            vibrationPattern = AlertResources.vibrationPattern
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            // The ringtone usage makes the sound follow the ringer volume rather than the
            // notification volume.
            setSound(
                ringtoneUri(context),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
        }
        manager.createNotificationChannel(channel)
    }

    // Alerts that arrive two minutes or more after they were sent are shown as a plain
    // notification instead of ringing.
    fun handleIncomingAlert(
        context: Context,
        data: JobAlertPayload,
        postedAtMs: Long,
    ) {
        val prefs = context.applicationContext.getSharedPreferences(
            "pelnetec_job_alert",
            Context.MODE_PRIVATE,
        )
        val state = NotificationStateStore(prefs)
        // A refused claim ends the handling here, so the same alert is not shown twice.
        if (!state.tryClaim(postedAtMs, data.field("notification_id"))) {
            return
        }

        // The time is parsed first with an offset, then as a local time taken as UTC. An empty or
        // unparsable value gives null, which means the age is unknown and the alert still tries to
        // ring.
        val sentValue = data.field("sent_at")
        val sentAtMs = if (sentValue.isEmpty()) {
            null
        } else {
            try {
                OffsetDateTime.parse(sentValue).toInstant().toEpochMilli()
            } catch (_: DateTimeParseException) {
                try {
                    LocalDateTime.parse(sentValue).toInstant(ZoneOffset.UTC).toEpochMilli()
                } catch (_: DateTimeParseException) {
                    null
                }
            }
        }
        // For example, sent at 10:00:00Z and posted at 10:02:00Z gives exactly 120000 ms, which is
        // late enough to take the silent path.
        if (sentAtMs != null && postedAtMs - sentAtMs >= 120000L) {
            postGenericNotification(context, data, postedAtMs, silent = true)
            return
        }
        // When ringAlert returns false the alert could not ring, and it falls through to an
        // audible plain notification.
        if (ringAlert(context, data, postedAtMs)) {
            return
        }

        postGenericNotification(context, data, postedAtMs, silent = false)
    }

    /**
     * Returns true only when the ring notification was posted. Any false result tells
     * handleIncomingAlert to post a plain notification in its place.
     */
    fun ringAlert(
        context: Context,
        data: JobAlertPayload,
        postedAtMs: Long,
    ): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(
            "pelnetec_job_alert",
            Context.MODE_PRIVATE,
        )
        val state = NotificationStateStore(prefs)
        val profile = state.profile()
        val strings = createStrings(context, profile)
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false
        // A ring channel the user has blocked cannot ring.
        val channelMuted = context.getSystemService(NotificationManager::class.java)
            ?.getNotificationChannel("pelnetec_job_alert")?.importance ==
            NotificationManager.IMPORTANCE_NONE
        if (channelMuted) return false

        createRingChannel(context, strings)

        // Below Android 14 the full-screen intent is treated as allowed. From Android 14 on, the
        // system must report that this app may use it.
        val fullScreenGranted = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            true
        } else {
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true
        }
        val notification = buildRingNotification(
            context,
            data,
            strings,
            profile,
            fullScreenGranted,
            postedAtMs,
            quiet = false,
        )
        // notify can throw SecurityException, and postNotification turns that into false.
        if (!postNotification(context, data.getNotificationId(), notification)) return false

        // Test alerts ring, but they are not tracked as ringing and get no missed-alert follow-up.
        if (data.field("test") != "1") {
            val alertId = data.field("notification_id")
            val jobId = data.field("job_id")
            // The read, change and write happen under the prefs lock so that alerts handled at the
            // same time do not drop each other's entries. commit writes synchronously, so the
            // entry exists before the delayed work can read it.
            synchronized(prefs) {
                val ringing = state.loadAndPrune(postedAtMs, "ringing")
                ringing.put(alertId, JSONObject().put("jobId", jobId).put("at", postedAtMs))
                prefs.edit().putString("ringing", ringing.toString()).commit()
            }
            val appContext = context.applicationContext
            // Follow-up work that runs once the ring time has passed.
            try {
                // The 10000 ms delay equals the ring length that buildRingNotification passes as
                // job_alert_ends_at.
                val request = OneTimeWorkRequest.Builder(JobAlertMissedWorker::class.java)
                    .setInitialDelay(10000L, TimeUnit.MILLISECONDS)
                    .setInputData(
                        Data.Builder()
                            .putString("alert", data.toJsonString())
                            .putLong("posted_at", postedAtMs)
                            .build(),
                    )
                    .build()
                // Unique work per notification id with REPLACE means a repeated alert resets the
                // pending follow-up instead of adding a second one. cancelMissedWork uses the same
                // name.
                WorkManager.getInstance(appContext).enqueueUniqueWork(
                    "job_alert_missed_" + data.field("notification_id"),
                    ExistingWorkPolicy.REPLACE,
                    request,
                )
            } catch (_: Exception) {
            }
            // Runs on the main looper after the same 10 s ring window. It receives the application
            // context so that no short-lived context is held.
            ringHandler.postDelayed(
                AlertTask(appContext, data, postedAtMs, 0),
                10000L,
            )
        }
        return true
    }

    /**
     * Returns false when the alert is already in "handled". Checking and marking happen under one
     * lock, so only one caller per id posts the missed notification, and an alert closed by
     * dismissAlert is never reported as missed.
     */
    fun showMissedAlert(
        context: Context,
        data: JobAlertPayload,
        receivedAtMs: Long,
        interactedAtMs: Long,
    ): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(
            "pelnetec_job_alert",
            Context.MODE_PRIVATE,
        )
        val state = NotificationStateStore(prefs)
        val alertId = data.field("notification_id")
        synchronized(prefs) {
            if (state.loadAndPrune(receivedAtMs, "handled").has(alertId)) {
                return false
            }
            state.markHandled(receivedAtMs, alertId)
        }

        val profile = state.profile()
        val strings = createStrings(context, profile)
        ensureNotificationChannel(context, profile)

        var body = NotificationTextFormatter.buildBody(data, strings, profile, receivedAtMs)
        val freshMulti = data.isMultiJob()
        // The "missedBody" template wraps single-job bodies only. Multi-job, test and empty bodies
        // are used as they are.
        if (!freshMulti) {
            val test = data.field("test") == "1"
            if (!test && body.isNotEmpty()) {
                body = strings.replacePlaceholders(
                    "missedBody",
                    "details" to body,
                )
            }
        }
        // Title choice: multi-job alerts and single jobs without a number use the generic new-jobs
        // text. Otherwise "missedNewJob" is filled with the number, for example 42. The result is
        // then wrapped by the "missed" template.
        val title = if (freshMulti) {
            NotificationTextFormatter.newJobsText(data, strings)
        } else {
            val number = data.field("job_number")
            if (number.isNotEmpty()) {
                strings.replacePlaceholders(
                    "missedNewJob",
                    "number" to number,
                )
            } else {
                NotificationTextFormatter.newJobsText(data, strings)
            }
        }
        val missedTitle = strings.replacePlaceholders(
            "missed",
            "title" to title,
        )

        // Posted on the plain channel and silent. setWhen shows the interaction time, not the time
        // the alert was received.
        val builder = NotificationCompat.Builder(context, "pelnetec_notifications")
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(missedTitle)
            .setContentText(body)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(body),
            )
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setWhen(interactedAtMs)
            .setShowWhen(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(
                buildActivityPendingIntent(
                    context,
                    data,
                    if (freshMulti) JobAlertAction.MY_JOBS else JobAlertAction.OPEN,
                ),
            )
            .addAction(
                createAction(
                    context,
                    data,
                    if (freshMulti) JobAlertAction.MY_JOBS else JobAlertAction.OPEN,
                    strings,
                    "✓",
                ),
            )

        (profile.flushQueue as Int?)?.let { builder.setColor(it) }
        loadLargeIcon(profile)?.let { builder.setLargeIcon(it) }
        // Reuses the alert's notification id, so the missed notification replaces the ring
        // notification instead of adding a second one.
        postNotification(context, data.getNotificationId(), builder.build())
        return true
    }

    /**
     * Reads the profile straight from prefs. Missing or malformed JSON passes null to
     * JsonTimingHelper.fromJson.
     */
    fun postGenericNotification(
        context: Context,
        data: JobAlertPayload,
        receivedAtMs: Long,
        silent: Boolean,
    ) {
        val prefs = context.applicationContext.getSharedPreferences(
            "pelnetec_job_alert",
            Context.MODE_PRIVATE,
        )
        val profile = JsonTimingHelper.fromJson(
            try {
                prefs.getString("profile", null)?.let(::JSONObject)
            } catch (_: Exception) {
                null
            },
        )
        val strings = createStrings(context, profile)
        ensureNotificationChannel(context, profile)

        // The payload's own title and body come first, and the formatter only fills the ones that
        // are empty.
        val title = data.field("title").ifEmpty { NotificationTextFormatter.newJobsText(data, strings) }
        val body = data.field("body")
            .ifEmpty { NotificationTextFormatter.buildBody(data, strings, profile, receivedAtMs) }
        val builder = NotificationCompat.Builder(context, "pelnetec_notifications")
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(body),
            )
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(
                buildActivityPendingIntent(
                    context,
                    data,
                    if (data.isMultiJob()) JobAlertAction.MY_JOBS else JobAlertAction.OPEN,
                ),
            )

        // Only stale alerts come in with silent set. The fallback after a failed ring keeps the
        // channel's sound.
        if (silent) builder.setSilent(true)
        (profile.flushQueue as Int?)?.let { builder.setColor(it) }
        loadLargeIcon(profile)?.let { builder.setLargeIcon(it) }
        postNotification(context, data.getNotificationId(), builder.build())
    }

    /**
     * Marks the alert handled, removes its notification and cancels its missed-alert work. It
     * closes the open alert screen only when that screen shows the same id. An empty id does
     * nothing.
     */
    fun dismissAlert(
        context: Context,
        notificationId: String,
        finishActivity: Boolean,
    ) {
        if (notificationId.isEmpty()) return
        val prefs = context.applicationContext.getSharedPreferences(
            "pelnetec_job_alert",
            Context.MODE_PRIVATE,
        )
        NotificationStateStore(prefs).markHandled(System.currentTimeMillis(), notificationId)
        // Clearing the sign bit keeps the id non-negative. The cancel only matches when this value
        // equals the Int id used when posting.
        NotificationManagerCompat.from(context).cancel(null, notificationId.hashCode() and Int.MAX_VALUE)
        cancelMissedWork(context, notificationId)

        if (finishActivity) {
            val activity = CapturePolicy.currentAlertActivity ?: return
            val activeData = TrackingStorageHelper.jobAlertFromJson(
                activity.intent?.getStringExtra("job_alert_data"),
            )
            // Another alert may be on screen, so the id is compared before the activity is
            // finished on its UI thread.
            if (activeData?.field("notification_id") == notificationId) {
                activity.runOnUiThread(FinishActivityRunnable(activity, 1))
            }
        }
    }

    fun dismissRingingAlerts(
        context: Context,
        jobId: String,
    ) {
        if (jobId.isEmpty()) return
        val prefs = context.applicationContext.getSharedPreferences(
            "pelnetec_job_alert",
            Context.MODE_PRIVATE,
        )
        val state = NotificationStateStore(prefs)
        // The matching ids are copied out inside the lock, so dismissAlert runs after the lock is
        // released.
        val notificationIds = synchronized(prefs) {
            val ringing = state.loadAndPrune(System.currentTimeMillis(), "ringing")
            ringing.keys()
                .asSequence()
                .filter { ringing.optJSONObject(it)?.optString("jobId") == jobId }
                .toList()
        }
        notificationIds.forEach { id -> dismissAlert(context, id, finishActivity = true) }
    }

    /**
     * With quiet set, the notification is silent and gets no full-screen intent. ringAlert always
     * passes quiet as false.
     */
    fun buildRingNotification(
        context: Context,
        data: JobAlertPayload,
        strings: RequestBuilder,
        profile: ListenerSet,
        fullScreenGranted: Boolean,
        postedAtMs: Long,
        quiet: Boolean,
    ): Notification {
        val body = NotificationTextFormatter.buildBody(data, strings, profile, postedAtMs)
        val multi = data.isMultiJob()
        val title = NotificationTextFormatter.newJobsText(data, strings)
        // For example, the title "New job" with job number 42 becomes "New job · 42". Multi-job
        // alerts and alerts without a number keep the plain title.
        val contentTitle =
            if (!multi && data.field("job_number").isNotEmpty()) {
                "$title · ${data.field("job_number")}"
            } else {
                title
            }
        // Multi-job wins first. Otherwise accept_owed "1" gives accept and decline buttons, and
        // anything else gives open-job buttons.
        val actionSet = if (multi) JobAlertTarget.OPEN_MY_JOBS
        else if (data.field("accept_owed") == "1") JobAlertTarget.ACCEPT_DECLINE
        else JobAlertTarget.OPEN_JOB

        val builder = NotificationCompat.Builder(context, "pelnetec_job_alert")
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(contentTitle)
            .setContentText(body)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(body),
            )
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .setWhen(postedAtMs)
            .setShowWhen(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(
                buildActivityPendingIntent(
                    context,
                    data,
                    if (multi) JobAlertAction.MY_JOBS else JobAlertAction.OPEN,
                ),
            )
            .setDeleteIntent(
                buildActionBroadcast(
                    context,
                    data,
                    "com.pelnetec.pelnetec_mobile.JOB_ALERT_DISMISSED",
                ),
            )
            .addAction(
                createAction(
                    context,
                    data,
                    if (actionSet == JobAlertTarget.ACCEPT_DECLINE) JobAlertAction.DECLINE
                    else JobAlertAction.NOT_NOW,
                    strings,
                    "✕",
                ),
            )
            .addAction(
                createAction(
                    context,
                    data,
                    when (actionSet) {
                        JobAlertTarget.OPEN_JOB -> JobAlertAction.OPEN
                        JobAlertTarget.ACCEPT_DECLINE -> JobAlertAction.ACCEPT
                        JobAlertTarget.OPEN_MY_JOBS -> JobAlertAction.MY_JOBS
                    },
                    strings,
                    "✓",
                ),
            )

        if (quiet) builder.setSilent(true)
        (profile.flushQueue as Int?)?.let { builder.setColor(it) }
        loadLargeIcon(profile)?.let { builder.setLargeIcon(it) }
        if (fullScreenGranted && !quiet) {
            // Request code id*8 is the lowest slot of this alert's block. The data URI that holds
            // the id keeps the intents of different alerts distinct. job_alert_ends_at tells the
            // screen when the ring ends.
            val fullScreenIntent = PendingIntent.getActivity(
                context,
                data.getNotificationId() * 8,
                Intent(context, JobAlertActivity::class.java)
                    .setData(Uri.parse("pelnetec-alert://${data.getNotificationId()}/screen"))
                    .putExtra("job_alert_data", data.toJsonString())
                    .putExtra("job_alert_ends_at", 10000L + postedAtMs)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            builder.setFullScreenIntent(fullScreenIntent, true)
        }
        return builder.build()
    }

    /**
     * Only NOT_NOW goes to the broadcast receiver. Every other action opens MainActivity. The
     * label is the symbol followed by the localized text, and the action has no icon.
     */
    fun createAction(
        context: Context,
        data: JobAlertPayload,
        action: JobAlertAction,
        strings: RequestBuilder,
        symbol: String,
    ): NotificationCompat.Action {
        val intent = if (action == JobAlertAction.NOT_NOW) {
            buildActionBroadcast(context, data, "com.pelnetec.pelnetec_mobile.JOB_ALERT_NOT_NOW")
        } else {
            buildActivityPendingIntent(context, data, action)
        }
        val label = when (action) {
            JobAlertAction.OPEN -> strings.text("openJob")
            JobAlertAction.ACCEPT -> strings.text("accept")
            JobAlertAction.DECLINE -> strings.text("decline")
            JobAlertAction.MY_JOBS -> strings.text("openMyJobs")
            JobAlertAction.NOT_NOW -> strings.text("notNow")
        }
        return NotificationCompat.Action.Builder(null as IconCompat?, "$symbol $label", intent).build()
    }

    // Request codes are spaced by 8 per alert so every action gets its own PendingIntent.
    fun buildActionBroadcast(
        context: Context,
        data: JobAlertPayload,
        action: String,
    ): PendingIntent {
        // Within each block of 8, slot 0 is the full-screen intent, slots 1 to 5 are the five
        // activity actions, slot 6 is NOT_NOW and slot 7 is the dismissed broadcast. For id 3
        // these are 24, 25–29, 30 and 31.
        val requestOffset =
            if (action == "com.pelnetec.pelnetec_mobile.JOB_ALERT_NOT_NOW") 6 else 7
        return PendingIntent.getBroadcast(
            context,
            data.getNotificationId() * 8 + requestOffset,
            Intent(context, JobAlertActionReceiver::class.java)
                .setAction(action)
                .putExtra("job_alert_data", data.toJsonString()),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * The offset is the action's ordinal plus 1, which keeps slot 0 free for the full-screen
     * intent.
     */
    fun buildActivityPendingIntent(
        context: Context,
        data: JobAlertPayload,
        action: JobAlertAction,
    ): PendingIntent =
        PendingIntent.getActivity(
            context,
            data.getNotificationId() * 8 + action.ordinal + 1,
            buildMainActivityIntent(context, data, action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    fun buildMainActivityIntent(
        context: Context,
        data: JobAlertPayload,
        action: JobAlertAction,
    ): Intent =
        Intent(context, MainActivity::class.java)
            .setAction("com.pelnetec.pelnetec_mobile.JOB_ALERT")
            .putExtra("job_alert_action", action.getWire())
            .putExtra("job_alert_data", data.toJsonString())
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )

    /**
     * The tag is null, so the Int id alone identifies the notification for a later cancel or
     * replace.
     */
    fun postNotification(
        context: Context,
        notificationId: Int,
        notification: Notification,
    ): Boolean =
        try {
            NotificationManagerCompat.from(context).notify(
                null,
                notificationId,
                notification,
            )
            true
        } catch (_: SecurityException) {
            false
        }

    /**
     * Returns null when the profile has no icon path.
     */
    fun loadLargeIcon(profile: ListenerSet): Bitmap? {
        val path = profile.callback as String? ?: return null
        return AlertSupport.loadBitmap(JSONObject().put("notificationLargeIconPath", path))
    }

    fun cancelMissedWork(
        context: Context,
        notificationId: String,
    ) {
        // Errors from WorkManager are ignored, so a dismiss still finishes when the work cannot be
        // cancelled.
        try {
            WorkManager.getInstance(context).cancelUniqueWork("job_alert_missed_$notificationId")
        } catch (_: Exception) {
        }
    }

    /**
     * Resolves to an android.resource URI for res/raw/job_ring in this package.
     */
    fun ringtoneUri(context: Context): Uri =
        Uri.parse(
            "${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/raw/job_ring",
        )

    /**
     * Builds the JSON state for the alert screen. Unreadable payload JSON becomes an empty object.
     * A missing or non-positive job_alert_ends_at becomes now plus 10 s, which matches the ring
     * window set in buildRingNotification.
     */
    fun buildAlertStateJson(
        activity: JobAlertActivity,
        intent: Intent?,
    ): String {
        val payload = intent?.getStringExtra("job_alert_data")?.let {
            try {
                JSONObject(it)
            } catch (_: Exception) {
                null
            }
        } ?: JSONObject()
        val endsAt = intent?.getLongExtra("job_alert_ends_at", 0L)
            ?.takeIf { it > 0 }
            ?: (System.currentTimeMillis() + 10000L)
        val prefs = activity.applicationContext.getSharedPreferences(
            "pelnetec_job_alert",
            Context.MODE_PRIVATE,
        )
        return JSONObject()
            .put("data", payload)
            .put("ringEndsAt", endsAt)
            .put(
                "profile",
                JsonTimingHelper.fromJson(
                    try {
                        prefs.getString("profile", null)?.let(::JSONObject)
                    } catch (_: Exception) {
                        null
                    },
                ).lock as JSONObject?,
            )
            .toString()
    }
}
