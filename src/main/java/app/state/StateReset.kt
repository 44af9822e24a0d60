package app.state

import org.json.JSONObject

/**
 * Owner-state reset applied after a profile save. Kind 18, a new login for the same owner, clears
 * the upload block left by the previous credential.
 */
internal class StateReset(private val kind: Int) : (JSONObject) -> Unit {
    override fun invoke(state: JSONObject) {
        when (kind) {
            18 -> {
                state.remove("uploadBlockedReason")
                state.remove("uploadBlockedCredential")
            }
        }
    }
}
