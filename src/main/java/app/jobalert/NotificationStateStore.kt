package app.jobalert

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.io.IOException
import org.json.JSONObject
import androidx.core.content.ContextCompat
import app.prefs.JsonTimingHelper

/** Persists dedup state under [STORE_NAME]. Batch keys have the form `batchKey|T|area|*`. */
class NotificationStateStore(val prefs: SharedPreferences) {

    /**
     * The no-backup dir is excluded from backup, so a marker created just now alongside non-empty
     * prefs means the prefs were restored. The dedup state is then wiped.
     */
    constructor(context: Context) : this(
        context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE)
    ) {
        val noBackupDir = ContextCompat.getNoBackupFilesDir(context)
        val marker = File(noBackupDir, NO_BACKUP_FILENAME)
        var createdNow = false
        if (!marker.exists()) {
            try {
                // createNewFile returns false if the file already exists, so only the creating
                // call clears.
                createdNow = marker.createNewFile()
            } catch (throwable: IOException) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Error creating file in no backup dir: ${throwable.message}")
                }
            }
        }
        if (createdNow) {
            val preferencesNonEmpty: Boolean
            synchronized(this) {
                preferencesNonEmpty = prefs.all.isNotEmpty()
            }
            if (preferencesNonEmpty) {
                Log.i(TAG, "App restored, clearing state")
                synchronized(this) {
                    prefs.edit().clear().commit()
                }
            }
        }
    }

    /**
     * Atomically takes the claim for [claimKey]; false if it was already taken. The lock is the
     * prefs object, which Android shares per file, so stores made per call exclude each other.
     */
    @Synchronized
    fun tryClaim(now: Long, claimKey: String): Boolean { synchronized(prefs) {
        // An empty key cannot be deduplicated, so it is always allowed.
        if (claimKey.isEmpty()) return true
        val claimed = loadAndPrune(now, KEY_CLAIMED)
        if (claimed.has(claimKey)) return false
        claimed.put(claimKey, now)
        // commit() is synchronous, so the claim is on disk before true is returned.
        prefs.edit().putString(KEY_CLAIMED, claimed.toString()).commit()
        return true
    } }

    @Synchronized
    fun markHandled(now: Long, notificationId: String) { synchronized(prefs) {
        if (notificationId.isEmpty()) return
        val handled = loadAndPrune(now, KEY_HANDLED)
        handled.put(notificationId, now)
        val ringing = loadAndPrune(now, KEY_RINGING)
        // Handling an id also drops it from the ringing set. Both maps are written in one commit.
        ringing.remove(notificationId)
        prefs.edit()
            .putString(KEY_HANDLED, handled.toString())
            .putString(KEY_RINGING, ringing.toString())
            .commit()
    } }

    @Suppress("UNUSED")
    fun profile(): ListenerSet {
        val raw = try {
            prefs.getString(KEY_PROFILE, null)?.let { JSONObject(it) }
        } catch (_: Exception) {
            null
        }
        return JsonTimingHelper.fromJson(raw)
    }

    /**
     * Values are timestamps in ms, or objects whose "at" holds one (ringing entries). Entries
     * older than RETENTION_MS before now are dropped, and values with no time read as 0, so they
     * are dropped too. Unparsable JSON yields an empty object. The pruned result is not saved
     * here.
     */
    fun loadAndPrune(now: Long, key: String): JSONObject {
        val json = try {
            prefs.getString(key, null)?.let { JSONObject(it) } ?: JSONObject()
        } catch (_: Exception) {
            JSONObject()
        }
        val cutoff = now - RETENTION_MS
        json.keys().asSequence()
            .filter { (json.optJSONObject(it)?.optLong("at") ?: json.optLong(it, 0L)) < cutoff }
            .toList()
            .forEach { json.remove(it) }
        return json
    }

    companion object {
        private const val STORE_NAME = "com.google.android.gms.appid"
        private const val NO_BACKUP_FILENAME = "com.google.android.gms.appid-no-backup"
        private const val TAG = "FirebaseMessaging"

        private val KEY_CLAIMED  = "claimed"
        private val KEY_HANDLED  = "handled"
        private val KEY_RINGING  = "ringing"
        private val KEY_PROFILE  = "profile"

        /** State older than this is pruned on load. */
        private val RETENTION_MS: Long = 48 * 60 * 60 * 1000L

        /**
         * For example, batchKey("b7", "north") gives "b7|T|north|*".
         */
        fun batchKey(batchKey: String, area: String): String =
            "$batchKey|T|$area|*"
    }
}
