package common

import app.tracking.NativeCredentials
import app.tracking.TrackingDatabase

internal object Utils {
    /**
     * Puts each argument in place of the next %s, in order; arguments left over are appended in
     * square brackets, and a null template reads "null" (Guava's Strings.lenientFormat).
     */
    @JvmStatic
    fun lenientFormat(template: String?, vararg args: Any?): String {
        val text = template.toString()
        val out = StringBuilder(text.length + 16 * args.size)
        var start = 0
        var i = 0
        while (i < args.size) {
            val at = text.indexOf("%s", start)
            if (at == -1) break
            out.append(text, start, at).append(args[i++].toString())
            start = at + 2
        }
        out.append(text, start, text.length)
        if (i < args.size) {
            out.append(" [").append(args.drop(i).joinToString(", ")).append(']')
        }
        return out.toString()
    }

    /**
     * Stored measurements are maintained (projected, pruned) when the upload worker starts, so
     * the export is scheduled by scheduling that worker.
     */
    @JvmStatic
    fun scheduleMeasurementExport(db: TrackingDatabase) {
        NativeCredentials.scheduleUpload(db.context)
    }
}
