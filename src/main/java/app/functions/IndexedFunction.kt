package app.functions

import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/** A capture-free function selected by [kind]. */
class IndexedFunction(val kind: Int) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any = when (kind) {
        // A fresh lease counter for a key not cached yet.
        11 -> AtomicInteger()
        // Drops the owner state's capture session id.
        24 -> { (p1 as JSONObject).remove("captureSessionId"); Unit }
        else -> throw IllegalArgumentException("kind $kind")
    }
}
