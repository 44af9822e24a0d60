package app.tracking

import org.json.JSONArray
import org.json.JSONObject

/**
 * The tokens of one owner's refresh that are still to be written into the stores listed in
 * [pendingStores] ("prefsName|live" or "prefsName|drain"). A stored copy whose refresh token is
 * one of [refreshPredecessors] is stale and takes these tokens.
 */
internal data class RefreshClaim(
    val ownerKey: String,
    val accessToken: String,
    val refreshToken: String,
    val refreshPredecessors: List<String>,
    val verifiedSubject: String?,
    val pendingStores: List<String>,
    val hadPending: Boolean,
) {
    fun toJson(): String = JSONObject()
        .put("ownerKey", ownerKey)
        .put("accessToken", accessToken)
        .put("refreshToken", refreshToken)
        .put("refreshPredecessors", JSONArray(refreshPredecessors))
        .put("verifiedSubject", verifiedSubject ?: JSONObject.NULL)
        .put("pendingStores", JSONArray(pendingStores))
        .put("hadPending", hadPending)
        .toString()

    companion object {
        /** The claim in [raw], or null when it is not a claim. */
        fun fromJson(raw: String): RefreshClaim? = try {
            val json = JSONObject(raw)
            fun list(name: String) = json.optJSONArray(name)?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
            RefreshClaim(
                json.getString("ownerKey"), json.getString("accessToken"), json.getString("refreshToken"),
                list("refreshPredecessors"), if (json.isNull("verifiedSubject")) null else json.getString("verifiedSubject"),
                list("pendingStores"), json.optBoolean("hadPending"),
            )
        } catch (error: Exception) {
            null
        }
    }
}
