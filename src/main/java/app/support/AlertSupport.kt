package app.support

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.json.JSONObject

object AlertSupport {
    /**
     * Decodes the image file named by "notificationLargeIconPath". A missing path, or a file
     * that is gone or not an image, gives null, so the notification goes without a large icon.
     */
    fun loadBitmap(source: JSONObject): Bitmap? {
        val path = source.optString("notificationLargeIconPath")
        if (path.isEmpty()) return null
        return try {
            BitmapFactory.decodeFile(path)
        } catch (_: Exception) {
            null
        }
    }
}
