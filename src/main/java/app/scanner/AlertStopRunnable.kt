package app.scanner

import org.json.JSONObject

/** Event sink of a deadline wake lease: kind 2 hands each event to the deadline alarm's logger. */
class AlertStopRunnable(private val kind: Int, private val target: ((Any?) -> Any?)?) : (JSONObject) -> Unit {
    override fun invoke(event: JSONObject) {
        if (kind == 2) target?.invoke(event)
    }
}
