/*
 * Reads and writes strings in one private SharedPreferences file, with mode deciding how errors
 * surface. Mode 1 opens the file through the application context. In mode 0 exceptions propagate,
 * and a present key that reads back null raises IllegalStateException. Any other mode turns read
 * failures into null and write failures into false.
 */
package app.tracking

import android.content.Context
import android.content.SharedPreferences

class PrefsStore(context: Context, private val mode: Int) : StoreAccess {
    private val prefs: SharedPreferences =
        when(mode){
            1     -> context.applicationContext.getSharedPreferences("kf_native_tracking_identity", Context.MODE_PRIVATE)
            else  -> context.getSharedPreferences("kf_native_tracking_identity", Context.MODE_PRIVATE)
        }

    override fun getString(key: String): String? = when (mode) {
        0    -> prefs.getString(key, null) ?: if (prefs.contains(key)) throw IllegalStateException("namespace metadata has an invalid type") else null
        else -> try { prefs.getString(key, null) } catch (_: Exception) { null }
    }

    override fun writeAll(entries: Map<String, String?>): Boolean = when (mode) {
        // Null values remove their key; all entries go through one editor and a single synchronous
        // commit, whose result is returned.
        0    -> prefs.edit().apply { entries.forEach { if (it.value == null) remove(it.key) else putString(it.key, it.value as String) } }.commit()
        else -> try { prefs.edit().apply { entries.forEach { if (it.value == null) remove(it.key) else putString(it.key, it.value as String) } }.commit() } catch (_: Exception) { false }
    }
}
