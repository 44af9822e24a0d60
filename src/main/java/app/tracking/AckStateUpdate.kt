package app.tracking

import org.json.JSONObject

/**
 * Owner-state change applied with an upload acknowledgement. Kind 1, an acknowledged batch,
 * records its time as lastSuccessfulUploadAt, which the queue snapshot reports.
 */
internal class AckStateUpdate(private val acknowledgedAt: String, private val kind: Int) : (JSONObject) -> Unit {
    override fun invoke(state: JSONObject) {
        when (kind) {
            1 -> state.put("lastSuccessfulUploadAt", acknowledgedAt)
        }
    }
}
