/*
 * Helps the app open system settings related to job alerts and report their current state.
 * openSettings builds an ordered list of candidate intents for the requested feature, always
 * ending with the app details screen, and starts the first one the system accepts. getStatus
 * collects notification, alert channel, full-screen intent, battery optimization, vendor and
 * ringer state into a map with plain string keys. The companion keeps a volatile shared instance
 * reference.
 */
package app.jobalert

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.pelnetec.pelnetec_mobile.MainActivity
import io.flutter.plugin.common.MethodChannel
import app.prefs.JsonTimingHelper
import org.json.JSONObject
import java.util.Locale

class NotificationSettingsHelper(private val activity: MainActivity) {

    var channel: MethodChannel? = null
    var pending = false

    fun openSettings(feature: String): Boolean {
        val packageUri = Uri.parse("package:${activity.packageName}")
        val intents = buildList {
            if (feature == "notifications") {
                val notificationsEnabled = NotificationManagerCompat.from(activity)
                    .areNotificationsEnabled()
                // While notifications are on, createRingChannel runs with strings built from the
                // saved profile before the settings screen for the same channel id is requested.
                if (notificationsEnabled) {
                    val prefs: SharedPreferences = activity.applicationContext
                        .getSharedPreferences("pelnetec_job_alert", Context.MODE_PRIVATE)
                    // A missing or unparsable profile becomes null and is passed on to
                    // JsonTimingHelper.fromJson instead of aborting openSettings.
                    val profile = try {
                        prefs.getString("profile", null)?.let { JSONObject(it) }
                    } catch (e: Exception) {
                        null
                    }
                    AlertResources.createRingChannel(
                        activity,
                        AlertResources.createStrings(activity, JsonTimingHelper.fromJson(profile)),
                    )
                }
                // Disabled notifications open the app-wide notification screen; enabled ones open
                // the pelnetec_job_alert channel screen.
                if (!notificationsEnabled) {
                    add(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                        Settings.EXTRA_APP_PACKAGE,
                        activity.packageName,
                    ))
                } else {
                    add(Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(
                        Settings.EXTRA_APP_PACKAGE,
                        activity.packageName,
                    ).putExtra(Settings.EXTRA_CHANNEL_ID, "pelnetec_job_alert"))
                }
            }
            // A feature matched by no branch adds nothing, leaving the app details screen as its
            // only candidate.
            when (feature) {
                "sound" -> add(Intent(Settings.ACTION_SOUND_SETTINGS))
                "battery" -> add(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                "fullScreen" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    add(
                        Intent(
                            "android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT",
                            packageUri,
                        ),
                    )
                }
                "lockScreen" -> {
                    add(
                        Intent("miui.intent.action.APP_PERM_EDITOR")
                            .setClassName(
                                "com.miui.securitycenter",
                                "com.miui.permcenter.permissions.PermissionsEditorActivity",
                            )
                            .putExtra("extra_pkgname", activity.packageName),
                    )
                    // This second editor activity is tried only if starting the first one throws
                    // one of the exceptions caught below.
                    add(
                        Intent("miui.intent.action.APP_PERM_EDITOR")
                            .setClassName(
                                "com.miui.securitycenter",
                                "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
                            )
                            .putExtra("extra_pkgname", activity.packageName),
                    )
                }
            }
        }
        // The general application details screen is the last fallback.
        val candidates = intents + Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri)

        // The first startActivity that does not throw returns true at once.
        // ActivityNotFoundException and SecurityException move on to the next candidate, and any
        // other exception propagates out of openSettings.
        candidates.forEach { intent ->
            try {
                activity.startActivity(intent)
                return true
            } catch (e: ActivityNotFoundException) {
                // Try the next candidate.
            } catch (e: SecurityException) {
                // Try the next candidate.
            }
        }
        // false means every candidate, including the app details screen, was rejected.
        return false
    }

    fun getStatus(): Map<String, Any?> {
        val context = activity.applicationContext
        val manager = context.getSystemService(NotificationManager::class.java)
        // A null manager gives a null channel, which alertChannel reports as true.
        val channel = manager?.getNotificationChannel("pelnetec_job_alert")
        val audio = context.getSystemService(AudioManager::class.java)
        val power = context.getSystemService(PowerManager::class.java)
        val notificationsEnabled = NotificationManagerCompat.from(context)
            .areNotificationsEnabled()
        // Only a channel with IMPORTANCE_NONE reports alertChannel false. Below API level 34,
        // fullScreen is true without asking the manager. Manufacturer and brand are lowercased
        // with the root locale, and either one matching the set of three names is enough. A
        // missing PowerManager reports battery as true, and a missing AudioManager reports volume
        // 0.
        return mapOf(
            "notifications" to notificationsEnabled,
            "alertChannel" to (channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE),
            "fullScreenApplies" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE),
            "fullScreen" to (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager?.canUseFullScreenIntent() == true),
            "xiaomiFamily" to listOf(Build.MANUFACTURER, Build.BRAND)
                .map { it?.lowercase(Locale.ROOT) }
                .any { it in setOf("xiaomi", "redmi", "poco") },
            "battery" to (power?.isIgnoringBatteryOptimizations(context.packageName) ?: true),
            "ringVolume" to (
                audio?.getStreamVolume(AudioManager.STREAM_RING) ?: 0
                ),
            "ringerMode" to when (audio?.ringerMode) {
                // A null ringer mode, from a missing AudioManager, and any unlisted mode both fall
                // to "normal".
                AudioManager.RINGER_MODE_SILENT -> "silent"
                AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
                else -> "normal"
            },
        )
    }

    companion object {
        /**
         * A value written here is visible to threads that read instance afterwards.
         */
        @Volatile
        var instance: NotificationSettingsHelper? = null
    }

}
