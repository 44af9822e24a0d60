/*
 * Plays the alert ringtone once and runs a repeating vibration, then stops both after ten seconds
 * or when stopAlert is called. startAlert calls stopAlert first, so the shared player and vibrator
 * fields only ever refer to the current alert. Next it checks channel importance, the
 * do-not-disturb filter, the ringer mode and the channel's sound and vibration settings to decide
 * which outputs to start. The timeout is posted on a main-looper handler, and stopAlert removes
 * it, so a new alert also cancels the old timer.
 */
package app.jobalert

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Plays + buzzes the alert, honouring silent/DND; auto-stops after 10 s. */
object JobAlertPlayer {
    var player: MediaPlayer? = null
    var vibrator: Vibrator? = null
    /**
     * The timeout runs on the main thread. stopAlert can remove it only because the same
     * stopRunnable instance is posted.
     */
    val handler = Handler(Looper.getMainLooper())
    val stopRunnable = Runnable { stopAlert() }
    val alertAttributes: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    fun startAlert(context: Context) {
        // Releases the previous player, cancels the previous vibration and drops its pending
        // timeout before the new alert starts.
        stopAlert()
        val app = context.applicationContext
        val audio = app.getSystemService(AudioManager::class.java)
        val ringer = audio?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL
        val nm = app.getSystemService(NotificationManager::class.java)
        val dnd = nm?.currentInterruptionFilter ?: NotificationManager.INTERRUPTION_FILTER_ALL
        val channel = nm?.getNotificationChannel("pelnetec_job_alert")
        // A channel set below default importance ends the call before any sound, vibration or
        // timer starts.
        if (channel != null && channel.importance < NotificationManager.IMPORTANCE_DEFAULT) return
        // If the channel does not exist yet, it counts as having both sound and vibration enabled.
        val channelSound = channel == null || channel.sound != null
        val channelVibrate = channel == null || channel.shouldVibrate()

        // Do-not-disturb set to "none" or "alarms only" blocks both outputs; other filters do not
        // block the alert.
        val dndActive = dnd == NotificationManager.INTERRUPTION_FILTER_NONE ||
            dnd == NotificationManager.INTERRUPTION_FILTER_ALARMS
        if (dndActive) return

        // Sound plays only in normal ringer mode; vibrate mode goes straight to the vibration
        // step.
        if (ringer == AudioManager.RINGER_MODE_NORMAL && channelSound) {
            try {
                MediaPlayer().apply {
                    // Held at once, so a failure below still releases it.
                    player = this
                    setAudioAttributes(alertAttributes)
                    setDataSource(app, AlertResources.ringtoneUri(app))
                    isLooping = false
                    prepare()
                    start()
                }
            } catch (e: Exception) {
                // Releases the player stored before setup failed, so a bad data source or a failed
                // prepare does not leak it.
                player?.release()
                player = null
            }
        }

        // Vibration runs in both normal and vibrate modes, but not in silent mode.
        if (ringer != AudioManager.RINGER_MODE_SILENT && channelVibrate) {
            try {
                val vib = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    app.getSystemService(VibratorManager::class.java)?.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    app.getSystemService(Vibrator::class.java)
                }
                // Repeats from the start of the pattern until cancelled by stopAlert().
                vib?.vibrate(
                    VibrationEffect.createWaveform(AlertResources.vibrationPattern, 0),
                    alertAttributes
                )
                vibrator = vib
            } catch (e: Exception) {
                vibrator = null
            }
        }

        // Posted whenever neither early return was taken, even if both the sound and the vibration
        // failed to start.
        handler.postDelayed(stopRunnable, 10_000L)
    }

    fun stopAlert() {
        handler.removeCallbacks(stopRunnable)
        // Stopping a player that never started can throw. The error is swallowed so that release
        // still runs.
        try { player?.stop() } catch (_: Exception) {}
        player?.release()
        player = null
        try { vibrator?.cancel() } catch (_: Exception) {}
        vibrator = null
    }
}
