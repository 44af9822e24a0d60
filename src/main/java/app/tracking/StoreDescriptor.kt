/*
 * Names a preferences file and key alias, with a default and a JSON round trip.
 */
package app.tracking

import org.json.JSONObject

internal data class StoreDescriptor(val prefsName: String, val alias: String) {
    fun toJson(): JSONObject = JSONObject().put("prefs", prefsName).put("alias", alias)

    companion object {
        val DEFAULT = StoreDescriptor("kf_native_tracking_secure", "_androidx_security_master_key_")

        /** Reads the form toJson writes; both names must be non-empty strings. */
        fun fromJson(json: JSONObject): StoreDescriptor {
            // get throws JSONException when a key is absent; a non-string such as a number then
            // fails require with IllegalArgumentException.
            val prefs = json.get("prefs")
            val alias = json.get("alias")
            require(prefs is String && prefs.isNotEmpty() && alias is String && alias.isNotEmpty())
            return StoreDescriptor(prefs, alias)
        }
    }
}
