package app.tracking

import android.util.JsonWriter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes one org.json value: objects and arrays recursively, JSONObject.NULL and null as null,
 * numbers and booleans as themselves, and anything else as its string.
 */
fun JsonWriter.writeJsonValue(value: Any?) {
    when (value) {
        null, JSONObject.NULL -> nullValue()
        is JSONObject -> {
            beginObject()
            for (key in value.keys()) {
                name(key)
                writeJsonValue(value.opt(key))
            }
            endObject()
        }
        is JSONArray -> {
            beginArray()
            for (index in 0 until value.length()) writeJsonValue(value.opt(index))
            endArray()
        }
        is Boolean -> value(value)
        is Double -> value(value)
        is Float -> value(value.toDouble())
        is Number -> value(value)
        else -> value(value.toString())
    }
}
