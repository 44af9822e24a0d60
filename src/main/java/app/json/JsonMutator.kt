package app.json

import org.json.JSONObject

/**
 * Writes one key of [target] for a reader that works on a copy. Kind 7 writes into an owner's
 * state, as the retry-timing reader does when it re-anchors a stored timing; a null value
 * removes the key. No other kind is used.
 */
class JsonMutator(
    private val target: JSONObject,
    private val kind: Int,
) : (String, Any?) -> Unit {
    override fun invoke(key: String, value: Any?) {
        when (kind) {
            else -> target.put(key, value)
        }
    }
}
