/*
 * Gathers the tracking app's storage helpers as static functions on an abstract base. They cover
 * SQLite work for location points, quarantine, dispositions, duty days, measurements and owner
 * state, plus WorkManager Data encoding, argument checks and small Android utilities. Most
 * database helpers scope rows to one owner through the tenant, employee and installation columns.
 * Erase epochs link the write paths: ownerStamp captures the summed erase markers, and
 * recordPointDispositions, recordMeasurement and projectDispositionEvidence compare a stamp with
 * the current sum before writing, so a stale stamp skips the write. An acknowledgement becomes a
 * disposition row in recordPointDispositions, and projectDispositionEvidence then turns each
 * unprojected row into a point_ack measurement through recordMeasurement.
 */
package app.tracking.storage

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.SQLException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.display.DisplayManager
import android.net.Uri
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.os.UserManager
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.method.TransformationMethod
import android.util.Log
import app.jobalert.JobAlertPayload
import app.tracking.AckOutcome
import app.tracking.AckStateUpdate
import app.tracking.ReadState
import app.tracking.IngestAck
import app.tracking.CaptureRecorder
import app.tracking.OwnerSequences
import app.tracking.OwnerStamp
import app.tracking.Credentials
import app.tracking.LocationPoint
import app.tracking.RetentionPolicy
import app.tracking.SessionIds
import app.tracking.TrackingDatabase
import app.tracking.TrackingHttpResponse
import app.tracking.TrackingQueueSnapshot
import app.tracking.DbLocks
import app.tracking.NativeTrackingSession
import app.tracking.queue.PendingRows
import callbacks.IndexedCallback
import java.io.InputStream
import common.Utils
import components.ComponentDef
import components.ComponentDependency
import components.ConstantFactory
import location.LocationTag
import core.StorageCommitException
import emojicompat.FontEmojiConfig
import emojicompat.FontMetadataLoader
import emojicompat.PackageSignatureHelperApi28
import errors.ExceptionMessages
import exif.ExifReader
import extractors.VersionExtractor
import androidx.core.provider.FontRequest
import media.StreamSpec
import androidx.core.util.Preconditions
import preferences.PreferenceKey
import shared.Handle
import signatures.PackageSignatureHelper
import okio.BufferedSink
import okio.buffer
import okio.Sink
import sqlitedriver.DbConnection
import plugin.callbacks.SwitchedCallback
import versions.LibraryVersionInfo
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkManagerImpl
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.Logger
import androidx.work.Operation
import androidx.work.WorkRequest
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.Serializable
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

internal abstract class TrackingStorageHelper {

    /**
     * Wraps the single request in a WorkContinuationImpl with no unique name, the KEEP policy and
     * no parent continuations, then enqueues it; the returned Operation tracks that enqueue.
     */
    open fun enqueue(request: WorkRequest): Operation {
        val requests = listOf(request)
        // The receiver must be a WorkManagerImpl, or this cast throws ClassCastException.
        val workManager = this as WorkManagerImpl
        if (requests.isEmpty()) {
            throw IllegalArgumentException("enqueue needs at least one WorkRequest.")
        }
        return WorkContinuationImpl(workManager, null, ExistingWorkPolicy.KEEP, requests, null).enqueue()
    }

    /**
     * Takes the same path as enqueue, but the continuation carries uniqueWorkName and the caller's
     * policy, so WorkManager settles a clash with existing work of that name by that policy. Like
     * enqueue, it casts the receiver to WorkManagerImpl.
     */
    open fun enqueueUniqueWork(
        uniqueWorkName: String,
        existingWorkPolicy: ExistingWorkPolicy,
        request: WorkRequest
    ): Operation {
        val requests = listOf(request)
        val workManager = this as WorkManagerImpl
        return WorkContinuationImpl(workManager, uniqueWorkName, existingWorkPolicy, requests, null).enqueue()
    }

    abstract fun getFilters(filters: Array<InputFilter>): Array<InputFilter>

    abstract fun isEnabled(): Boolean

    abstract fun setAllCaps(allCaps: Boolean)

    abstract fun setEnabled(enabled: Boolean)

    abstract fun wrapTransformationMethod(method: TransformationMethod?): TransformationMethod?

    companion object {
        @JvmField
        var cachedFlag: Boolean? = null

        @JvmStatic
        fun libraryVersionComponent(name: String, version: String): ComponentDef {
            val info = LibraryVersionInfo(name, version)
            val builder = ComponentDef.builder(LibraryVersionInfo::class.java)
            builder.type = 1
            builder.factory = ConstantFactory(info)
            return builder.build()
        }

        @JvmStatic
        fun mapTypeOrdinal(value: Int): Int = when (value) {
            0 -> 1
            1 -> 2
            2 -> 3
            3 -> 4
            4 -> 5
            5 -> 6
            6 -> 7
            7 -> 8
            8 -> 9
            9 -> 10
            10 -> 11
            11 -> 12
            12 -> 13
            13 -> 14
            14 -> 15
            16 -> 17
            else -> 0
        }

        @JvmStatic
        fun createEmojiConfig(context: Context): FontEmojiConfig? {
            val helper: PackageSignatureHelper =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageSignatureHelperApi28(27) else PackageSignatureHelper(27)
            val packageManager = context.packageManager
            Preconditions.checkNotNull(packageManager, "Package manager required to locate emoji font provider")
            val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            // First provider that belongs to a system app.
            var provider: ProviderInfo? = null
            // Query order decides which provider wins. Non-system providers are passed over, and a
            // ResolveInfo without providerInfo is skipped.
            for (resolveInfo in packageManager.queryIntentContentProviders(intent, 0)) {
                val info = resolveInfo.providerInfo ?: continue
                val applicationInfo = info.applicationInfo
                if (applicationInfo != null && (applicationInfo.flags and 1) == 1) {
                    provider = info
                    break
                }
            }
            val request: FontRequest? = if (provider != null) {
                try {
                    val authority = provider.authority
                    val packageName = provider.packageName
                    val signatures = helper.getSigningSignatures(packageManager, packageName)
                    val certificates = ArrayList<ByteArray>()
                    // Each signature's bytes become one certificate, and the whole collection goes
                    // into the request wrapped as a single certificate set.
                    for (signature in signatures) {
                        certificates.add(signature.toByteArray())
                    }
                    FontRequest(authority, packageName, "emojicompat-emoji-font", listOf(certificates))
                } catch (e: PackageManager.NameNotFoundException) {
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                    null
                }
            } else {
                null
            }
            return if (request != null) FontEmojiConfig(FontMetadataLoader(context, request)) else null
        }

        @JvmStatic
        fun logDebug(tag: String, format: String, arg: Any?) {
            val fullTag = "TRuntime.$tag"
            if (Log.isLoggable(fullTag, Log.DEBUG)) {
                Log.d(fullTag, String.format(format, arg))
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun decodeBitmap(length: Int, maxDimension: Int, bytes: ByteArray): Bitmap {
            val options: BitmapFactory.Options?
            if (maxDimension != -1) {
                options = BitmapFactory.Options()
                // Bounds-only pass: fills outWidth and outHeight without allocating pixels.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(bytes, 0, length, options)
                var max = Math.max(options.outWidth, options.outHeight)
                options.inJustDecodeBounds = false
                options.inSampleSize = 1
                // Doubles the sample size until the halved longer side fits. Example: longer side
                // 4000 and maxDimension 1000 go 4000 to 2000 to 1000, so inSampleSize ends at 4
                // and the decoded bitmap is about 1000 on its longer side.
                while (max > maxDimension) {
                    options.inSampleSize *= 2
                    max /= 2
                }
            } else {
                options = null
            }
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, length, options)
            if (options != null) {
                options.inSampleSize = 1
            }
            if (bitmap == null) {
                throw ExceptionMessages.withMessage(IllegalStateException(), "Could not decode image data")
            }
            val exif = ByteArrayInputStream(bytes).use { ExifReader(it) }
            val rotation = exif.rotationDegrees()
            // A nonzero rotation yields a new bitmap drawn through the rotation matrix without
            // filtering; with rotation 0 the decoded bitmap is returned as is.
            if (rotation != 0) {
                val matrix = Matrix()
                matrix.postRotate(rotation.toFloat())
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
            }
            return bitmap
        }

        @JvmStatic
        fun supportsDolbyVision(context: Context): Boolean {
            val displayManager = context.getSystemService("display") as DisplayManager?
            val display = displayManager?.getDisplay(0)
            if (display != null && display.isHdr) {
                val hdrCapabilities = display.hdrCapabilities ?: return false
                for (type in hdrCapabilities.supportedHdrTypes) {
                    if (type == 1) {
                        return true
                    }
                }
            }
            return false
        }

        @JvmStatic
        fun resolveDutyDay(
            db: TrackingDatabase,
            owner: Credentials,
            attendanceRecordId: String?,
            recordedAt: String
        ): Pair<String, String> {
            val zone = ZoneId.systemDefault()
            // recordedAt must be an ISO-8601 instant or Instant.parse throws. An evening instant
            // in UTC can fall on the next calendar date in a zone east of UTC, and that local date
            // is the day used.
            val localDay = Instant.parse(recordedAt).atZone(zone).toLocalDate().toString()
            // Records without an attendance id share one key per local day, made of unbound:
            // followed by the date.
            val attendanceKey = attendanceRecordId ?: "unbound:$localDay"
            val selectionArgs = TrackingDatabase.ownerSelection(owner).second
            val writable = db.writableDatabase
            if (attendanceRecordId != null) {
                // ORDER BY id LIMIT 1 takes the earliest stored point, so every point of one
                // attendance record keeps the day of its first point.
                val fromPoints = writable.rawQuery(
                    "SELECT duty_day, duty_zone FROM kf_tracking_points WHERE employee_id = ? AND tenant_id = ? AND installation_id = ? AND attendance_record_id = ? AND duty_day IS NOT NULL ORDER BY id LIMIT 1",
                    selectionArgs + attendanceRecordId
                ).use { cursor ->
                    if (cursor.moveToFirst()) Pair(cursor.getString(0), cursor.getString(1)) else null
                }
                if (fromPoints != null) {
                    return fromPoints
                }
                // Falls back to the owner state when no point of this record carries a duty day.
                val state = readOwnerState(db, owner)
                if (state.optString("attendanceRecordId") == attendanceRecordId && state.has("dutyDay")
                    && state.has("dutyZone")
                ) {
                    return Pair(state.getString("dutyDay"), state.getString("dutyZone"))
                }
            }
            // Unbound records and attendance ids with no point or state match are both looked up
            // here by their attendance key.
            val stored = writable.query(
                "kf_tracking_duty_days", arrayOf("duty_day", "time_zone"),
                "employee_id = ? AND tenant_id = ? AND installation_id = ? AND attendance_key = ?",
                selectionArgs + attendanceKey, null, null, null
            ).use { cursor ->
                if (cursor.moveToFirst()) Pair(cursor.getString(0), cursor.getString(1)) else null
            }
            if (stored != null) {
                return stored
            }
            // The row is stored only while the day's expiry lies in the future; an expired day is
            // still returned but not saved. CONFLICT_IGNORE drops a conflicting insert instead of
            // throwing.
            val expiresAtMs = DbLocks.expiryMillis(localDay, zone.id)
            if (expiresAtMs > System.currentTimeMillis()) {
                val values = ownerValues(owner)
                values.put("attendance_key", attendanceKey)
                values.put("duty_day", localDay)
                values.put("time_zone", zone.id)
                values.put("expires_at_ms", expiresAtMs)
                writable.insertWithOnConflict("kf_tracking_duty_days", null, values, SQLiteDatabase.CONFLICT_IGNORE)
            }
            return Pair(localDay, zone.id)
        }

        @JvmStatic
        fun logError(tag: String, message: String, e: Exception?) {
            val fullTag = "TRuntime.$tag"
            if (Log.isLoggable(fullTag, Log.ERROR)) {
                Log.e(fullTag, message, e)
            }
        }

        @JvmStatic
        fun eraseEpoch(db: TrackingDatabase, owner: Credentials): Long {
            val ownerKey = owner.toStorageKey()
            val hash = MessageDigest.getInstance("SHA-256").digest(ownerKey.toByteArray(Charsets.UTF_8))
            val ownerEpoch = readMarker(db, "owner_erase_epoch:" + hash.joinToString("") { "%02x".format(it) })
            return readMarker(db, "erase_epoch_all") + ownerEpoch
        }

        @JvmStatic
        fun eraseAtKey(value: String): String {
            val hash = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            return "erase_at:" + hash.joinToString("") { "%02x".format(it) }
        }

        @JvmStatic
        fun pointMetadataJson(point: LocationPoint): JSONObject {
            return JSONObject()
                .put("accuracy", point.accuracy ?: JSONObject.NULL)
                .put("speed", point.speed ?: JSONObject.NULL)
                .put("heading", point.heading ?: JSONObject.NULL)
                .put("altitude", point.altitude ?: JSONObject.NULL)
                .put("provider", point.provider)
                .put("isMock", point.isMock)
                .put("receivedAt", point.receivedAt)
                .put("isMoving", point.isMoving ?: JSONObject.NULL)
                .put("batteryLevel", point.batteryLevel ?: JSONObject.NULL)
                .put("batteryIsCharging", point.batteryIsCharging ?: JSONObject.NULL)
                .put("elapsedRealtimeNanos", point.elapsedRealtimeNanos ?: JSONObject.NULL)
                .put("accuracyFlag", point.accuracyFlag ?: JSONObject.NULL)
                .put("accuracyBoundM", point.accuracyBoundM ?: JSONObject.NULL)
                .put("capturePolicyVersion", point.capturePolicyVersion ?: JSONObject.NULL)
                .put("captureSessionId", point.captureSessionId ?: JSONObject.NULL)
        }

        @JvmStatic
        fun execSQL(connection: DbConnection, sql: String) {
            connection.prepare(sql).use { statement ->
                statement.step()
            }
        }

        @JvmStatic
        fun floatBuffer(size: Int): FloatBuffer {
            val buffer = ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder())
            (buffer as Buffer).limit(buffer.capacity())
            return buffer.asFloatBuffer()
        }

        @JvmStatic
        fun jobAlertFromBundle(bundle: Bundle?): JobAlertPayload? {
            if (bundle != null) {
                val values = buildMap<String, String> {
                    for (key in JobAlertPayload.knownKeys) {
                        // getString returns null for an absent key or a non-string value, and such
                        // keys are skipped.
                        val value = bundle.getString(key) ?: continue
                        put(key, value)
                    }
                }
                if (values["type"] == "job_assigned") {
                    return JobAlertPayload(values)
                }
            }
            return null
        }

        @JvmStatic
        fun dataFromByteArray(bytes: ByteArray): Data {
            // Inputs over 10240 bytes are refused before parsing. An empty array yields
            // Data.EMPTY.
            if (bytes.size > 10240) {
                throw IllegalStateException("Data cannot occupy more than 10240 bytes when serialized")
            }
            if (bytes.isEmpty()) {
                return Data.EMPTY
            }
            // Entries keep stream order. An IOException or ClassNotFoundException part way through
            // is logged, and the entries read before it still go into the result.
            val map = LinkedHashMap<String, Any?>()
            try {
                val input = ByteArrayInputStream(bytes)
                val header = ByteArray(2)
                // A one-byte input leaves the second header byte at 0, so it is treated as the
                // binary format; readShort then hits end of stream, and the result is empty Data.
                input.read(header)
                // 0xACED starts a Java object serialization stream.
                val isJavaSerialized = header[0] == 0xAC.toByte() && header[1] == 0xED.toByte()
                // ByteArrayInputStream's mark starts at 0, so reset rewinds to the first byte and
                // either reader sees the full header.
                input.reset()
                if (isJavaSerialized) {
                    ObjectInputStream(input).use { stream ->
                        val count = stream.readInt()
                        for (i in 0 until count) {
                            map[stream.readUTF()] = stream.readObject()
                        }
                    }
                } else {
                    DataInputStream(input).use { stream ->
                        val magic = stream.readShort()
                        // -21521 is the 16-bit value 0xABEF that dataToByteArray writes first, and
                        // the version after it must be 1.
                        if (magic.toInt() != -21521) {
                            throw IllegalStateException("Magic number doesn't match: $magic")
                        }
                        val version = stream.readShort()
                        if (version.toInt() != 1) {
                            throw IllegalStateException("Unsupported version number: $version")
                        }
                        val count = stream.readInt()
                        for (i in 0 until count) {
                            // Each entry is a type byte, then the value, then the key, the same
                            // order writeValue produces, so the value is read before its key.
                            val value = readValue(stream.readByte(), stream)
                            map[stream.readUTF()] = value
                        }
                    }
                }
            } catch (e: IOException) {
                Logger.get().error(Logger.tagWithPrefix("Data"), "Error in Data#fromByteArray: ", e)
            } catch (e: ClassNotFoundException) {
                Logger.get().error(Logger.tagWithPrefix("Data"), "Error in Data#fromByteArray: ", e)
            }
            return Data.Builder().putAll(map).build()
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readValue(type: Byte, stream: DataInputStream): Serializable? {
            return when (type.toInt()) {
                0 -> null
                1 -> stream.readBoolean()
                2 -> stream.readByte()
                3 -> stream.readInt()
                4 -> stream.readLong()
                5 -> stream.readFloat()
                6 -> stream.readDouble()
                7 -> stream.readUTF()
                8 -> Array(stream.readInt()) { stream.readBoolean() }
                9 -> Array(stream.readInt()) { stream.readByte() }
                10 -> Array(stream.readInt()) { stream.readInt() }
                11 -> Array(stream.readInt()) { stream.readLong() }
                12 -> Array(stream.readInt()) { stream.readFloat() }
                13 -> Array(stream.readInt()) { stream.readDouble() }
                // The fixed marker string that writeValue writes for a null element turns back
                // into null here, so null entries of a String array survive a round trip.
                14 -> Array<String?>(stream.readInt()) {
                    val value = stream.readUTF()
                    if (value == "androidx.work.Data-95ed6082-b8e9-46e8-a73f-ff56f00f5d9d") null else value
                }
                else -> throw IllegalStateException("Unsupported type $type")
            }
        }

        @JvmStatic
        fun libraryVersionFromContext(name: String, extractor: VersionExtractor): ComponentDef {
            val builder = ComponentDef.builder(LibraryVersionInfo::class.java)
            builder.type = 1
            builder.add(ComponentDependency.of(Context::class.java))
            builder.factory = IndexedCallback(16, name, extractor)
            return builder.build()
        }

        @JvmStatic
        fun jobAlertFromJson(json: String?): JobAlertPayload? {
            if (json != null && json.length != 0) {
                try {
                    val source = JSONObject(json)
                    val values = buildMap<String, String> {
                        val keys = source.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            put(key, source.optString(key))
                        }
                    }
                    return JobAlertPayload(values)
                } catch (e: Exception) {
                    return null
                }
            }
            return null
        }

        @JvmStatic
        fun jobAlertFromMap(map: Map<*, *>?): JobAlertPayload? {
            if (map == null) {
                return null
            }
            val values = buildMap<String, String> {
                for ((key, value) in map) {
                    if (key != null && value != null) {
                        put(key.toString(), value.toString())
                    }
                }
            }
            return JobAlertPayload(values)
        }

        @JvmStatic
        fun isOwnerTokenCurrent(token: LocationTag?): Boolean {
            if (token != null) {
                val ownerEpoch = OwnerSequences.ownerCounters[token.ownerKey] ?: 0L
                if (OwnerSequences.sequence.get() + ownerEpoch != token.epoch) {
                    return false
                }
            }
            return true
        }

        @JvmStatic
        fun rtpDataSpec(port: Int): StreamSpec {
            val uri = Uri.parse("rtp://0.0.0.0:$port")
            return StreamSpec(uri, 1, null, Collections.emptyMap<String, String>(), 0L, -1L, null, 0)
        }

        @JvmStatic
        fun getNullableLong(cursor: Cursor, column: String): Long? {
            val index = cursor.getColumnIndexOrThrow(column)
            if (cursor.isNull(index)) {
                return null
            }
            return cursor.getLong(index)
        }

        @JvmStatic
        fun requireBundle(bundle: Bundle, key: String): Bundle {
            return bundle.getBundle(key) ?: throw IllegalArgumentException(
                "No valid saved state was found for the key '" + key +
                    "'. It may be missing, null, or not of the expected type. This can occur if the value was saved with a different type or if the saved state was modified unexpectedly."
            )
        }

        @JvmStatic
        fun changes(connection: DbConnection): Int {
            val count = connection.prepare("SELECT changes()").use { statement ->
                statement.step()
                statement.getLong(0)
            }
            return count.toInt()
        }

        @JvmStatic
        fun replaceSpan(builder: SpannableStringBuilder, span: Any, start: Int, end: Int) {
            for (existing in builder.getSpans(start, end, span.javaClass)) {
                if (builder.getSpanStart(existing) == start && builder.getSpanEnd(existing) == end
                    && builder.getSpanFlags(existing) == 33
                ) {
                    builder.removeSpan(existing)
                }
            }
            builder.setSpan(span, start, end, 33)
        }

        @JvmStatic
        fun recordPointDispositions(
            db: TrackingDatabase,
            session: NativeTrackingSession,
            points: ArrayList<LocationPoint>,
            ack: IngestAck,
            uploadAttempt: Int,
            acknowledgedAt: String,
            uploadedAt: String,
            stamp: OwnerStamp?
        ): Boolean {
            val rejected = ack.rejectedUuids
            val stored = ack.storedUuids
            val lock = DbLocks.rwLock.readLock()
            lock.lock()
            try {
                if (!isStampCurrent(db, stamp)) {
                    return false
                }
                // ack.isComplete must hold or require throws IllegalArgumentException. This check
                // runs after the stamp check, so a stale stamp returns false first.
                require(ack.isComplete)
                val writable = db.writableDatabase
                // The first point's attendance id and recordedAt pick the duty day for the whole
                // batch. With an empty list, the session's attendance id and acknowledgedAt are
                // used instead.
                val attendanceRecordId = points.firstOrNull()?.attendanceRecordId ?: session.attendanceRecordId
                val owner = session.ownerKey
                val recordedAt = points.firstOrNull()?.recordedAt ?: acknowledgedAt
                val dutyDay = resolveDutyDay(db, owner, attendanceRecordId, recordedAt)
                val digest = MessageDigest.getInstance("SHA-256")
                val ownerKey = session.ownerKey.toStorageKey()
                val uuids = points.map { it.clientUuid }
                // source_key is a SHA-256 over the owner key followed by the sorted UUIDs joined
                // with comma and space, so the same batch in any order gives one key. Example:
                // UUIDs b then a hash as ownerKey followed by a, b. A repeat of the same ack
                // produces the same source_key.
                val bytes = (ownerKey + uuids.sorted().joinToString()).toByteArray(Charsets.UTF_8)
                val sourceKey = digest.digest(bytes).joinToString("") { "%02x".format(it) }
                val evidence = JSONObject()
                val entries = JSONArray()
                for (point in points) {
                    // Age is uploadedAt minus the point's recordedAt in milliseconds, so a point
                    // recorded 1500 ms before upload gets ageMs 1500. An unparsable timestamp
                    // stores JSON null instead of failing the batch.
                    val ageMs = runCatching {
                        Instant.parse(uploadedAt).toEpochMilli() - Instant.parse(point.recordedAt).toEpochMilli()
                    }.getOrNull()
                    val entry = JSONObject().put("clientUuid", point.clientUuid)
                        .put("stored", stored.contains(point.clientUuid))
                    entries.put(entry.put("ageMs", ageMs ?: JSONObject.NULL).put("uploadedAt", uploadedAt))
                }
                val payload = evidence.put("points", entries)
                // Deleting stored points, quarantining, updating state and inserting the
                // disposition commit or roll back together.
                writable.beginTransaction()
                try {
                    // Only points the server stored are deleted; points that are neither stored
                    // nor rejected stay queued.
                    db.deleteByIds("kf_tracking_points", points.filter { stored.contains(it.clientUuid) }.map { it.id })
                    db.quarantinePoints(
                        session.ownerKey,
                        points.filter { rejected.containsKey(it.clientUuid) },
                        rejected,
                        uploadAttempt,
                        stamp
                    )
                    updateOwnerState(db, session.ownerKey, AckStateUpdate(acknowledgedAt, 1))
                    val values = ownerValues(session.ownerKey)
                    values.put("source_key", sourceKey)
                    values.put("attendance_record_id", attendanceRecordId)
                    values.put("duty_day", dutyDay.first)
                    values.put("time_zone", dutyDay.second)
                    values.put("acknowledged_at", acknowledgedAt)
                    // Disposition evidence expires 2592000000 ms (30 days) after acknowledgedAt.
                    values.put("expires_at_ms", Instant.parse(acknowledgedAt).toEpochMilli() + 2592000000L)
                    values.put("data", payload.toString())
                    // CONFLICT_IGNORE returns -1 both for a duplicate source_key and for a plain
                    // failure. The follow-up lookup tells
                    // the two apart: a duplicate passes, anything else fails check() and rolls
                    // back.
                    if (writable.insertWithOnConflict("kf_tracking_dispositions", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
                        val exists = writable.rawQuery(
                            "SELECT 1 FROM kf_tracking_dispositions WHERE source_key = ?",
                            arrayOf(sourceKey)
                        ).use { it.moveToFirst() }
                        check(exists)
                    }
                    writable.setTransactionSuccessful()
                } catch (e: Exception) {
                    throw StorageCommitException("point_disposition_commit_failed", e)
                } finally {
                    writable.endTransaction()
                }
                // Projection runs after the commit and outside its transaction. A failure here
                // leaves the disposition unprojected for a later projectDispositionEvidence pass
                // instead of undoing the ack.
                try {
                    projectDispositionEvidence(db, session.ownerKey, stamp)
                } catch (e: Exception) {
                    recordStorageError(db, session.ownerKey, "record_point_ack_measurement_failed", e)
                }
                return true
            } finally {
                // Unlocked on every path, including the early false return.
                lock.unlock()
            }
        }

        @JvmStatic
        fun isUserUnlocked(context: Context): Boolean {
            return context.getSystemService(UserManager::class.java)!!.isUserUnlocked
        }

        @JvmStatic
        fun applyQuarantineRetention(db: TrackingDatabase, owner: Credentials, retention: RetentionPolicy) {
            val selectionArgs = TrackingDatabase.ownerSelection(owner).second
            val writable = db.writableDatabase
            val days = Math.min(retention.rawDays, 7)
            writable.beginTransaction()
            // All expiry updates commit together before pruneExpired runs outside the transaction.
            try {
                writable.query(
                    "kf_tracking_quarantine", arrayOf("id", "recorded_at"),
                    "employee_id = ? AND tenant_id = ? AND installation_id = ?", selectionArgs, null, null, null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val expiresAt = runCatching {
                            Instant.parse(cursor.getString(1)).plusSeconds(days * 86400L).toString()
                        }.getOrNull() ?: continue
                        val values = ContentValues()
                        values.put("expires_at", expiresAt)
                        writable.update(
                            "kf_tracking_quarantine", values, "id = ?",
                            arrayOf(cursor.getLong(0).toString())
                        )
                    }
                }
                writable.setTransactionSuccessful()
            } finally {
                writable.endTransaction()
            }
            TrackingDatabase.pruneExpired(db.writableDatabase)
        }

        @JvmStatic
        fun readMarker(db: TrackingDatabase, key: String): Long {
            return db.readableDatabase
                .rawQuery("SELECT value FROM kf_tracking_markers WHERE key = ?", arrayOf(key))
                .use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }
        }

        @JvmStatic
        fun badPositionIndex(index: Int, size: Int, description: String?): String {
            if (index < 0) {
                return Utils.lenientFormat("%s (%s) must not be negative", description, index)
            }
            if (size < 0) {
                throw IllegalArgumentException("negative size: $size")
            }
            return Utils.lenientFormat("%s (%s) must not be greater than size (%s)", description, index, size)
        }

        @JvmStatic
        fun recordMeasurement(
            db: TrackingDatabase,
            owner: Credentials,
            attendanceRecordId: String?,
            type: String,
            recordedAt: String,
            elapsedMs: Long?,
            data: JSONObject,
            sourceKey: String?,
            dutyDay: Pair<String, String>?,
            stamp: OwnerStamp?
        ): Boolean {
            val lock = DbLocks.rwLock.readLock()
            lock.lock()
            try {
                if (!isStampCurrent(db, stamp)) {
                    return false
                }
                val resolved = dutyDay ?: resolveDutyDay(db, owner, attendanceRecordId, recordedAt)
                val day = resolved.first
                val zone = resolved.second
                val expiresAtMs = DbLocks.expiryMillis(day, zone)
                if (expiresAtMs > System.currentTimeMillis()) {
                    // DbLocks.lock serialises the insert, the export scheduling and the reduction
                    // with other holders. projectDispositionEvidence calls in here while already
                    // holding it, and Java monitors are reentrant, so that nested entry does not
                    // block.
                    synchronized(DbLocks.lock) {
                        val writable = db.writableDatabase
                        writable.beginTransaction()
                        val processId = SessionIds.instanceId
                        val rowId = try {
                            if (sourceKey != null) {
                                val exists = writable.rawQuery(
                                    "SELECT 1 FROM kf_tracking_measurements WHERE source_key = ?",
                                    arrayOf(sourceKey)
                                ).use { it.moveToFirst() }
                                // The return passes through the finally below, so the transaction
                                // used for the duplicate check still ends as successful.
                                if (exists) {
                                    writable.setTransactionSuccessful()
                                    return true
                                }
                            }
                            val values = ownerValues(owner)
                            values.put("attendance_record_id", attendanceRecordId)
                            values.put("duty_day", day)
                            values.put("time_zone", zone)
                            values.put("event_type", type)
                            values.put("recorded_at", recordedAt)
                            values.put("expires_at_ms", expiresAtMs)
                            values.put("source_key", sourceKey)
                            if (elapsedMs == null) {
                                values.putNull("elapsed_ms")
                            } else {
                                values.put("elapsed_ms", elapsedMs)
                            }
                            values.put("process_id", processId)
                            values.put("data", data.toString())
                            // insertOrThrow throws on a constraint failure, the check covers a -1
                            // result, and the new id becomes rowId for the reduction step.
                            val inserted = writable.insertOrThrow("kf_tracking_measurements", null, values)
                            check(inserted != -1L)
                            writable.setTransactionSuccessful()
                            inserted
                        } finally {
                            writable.endTransaction()
                        }
                        // The export is scheduled once until the flag is cleared. The flag is set
                        // only when no transaction is open on the connection, so a call nested in
                        // an outer transaction, as from projectDispositionEvidence, leaves it
                        // false and the next call schedules again.
                        val exportScheduled = TrackingDatabase.exportScheduled
                        if (!exportScheduled.get()) {
                            Utils.scheduleMeasurementExport(db)
                            if (!db.writableDatabase.inTransaction()) {
                                exportScheduled.set(true)
                            }
                        }
                        val event = JSONObject().put("eventType", type).put("recordedAt", recordedAt)
                            .put("elapsedMs", elapsedMs ?: JSONObject.NULL)
                            .put("attendanceRecordId", attendanceRecordId ?: JSONObject.NULL).put("timeZone", zone)
                            .put("processId", processId).put("data", data)
                        try {
                            writable.beginTransaction()
                            try {
                                // Applies the event to the duty-day reduction and raises
                                // measurement_reduced_through_id to at least rowId, both in one
                                // transaction. Taking the MAX with the stored value means the
                                // marker never moves backwards. Example: stored 40 with rowId 37
                                // keeps 40; rowId 42 sets 42.
                                DbLocks.applyEvent(db, owner, day, expiresAtMs, rowId, event)
                                db.writableDatabase.execSQL(
                                    "INSERT OR REPLACE INTO kf_tracking_markers (key, value) VALUES (?, MAX(?, COALESCE((SELECT value FROM kf_tracking_markers WHERE key = ?), 0)))",
                                    arrayOf<Any?>("measurement_reduced_through_id", rowId, "measurement_reduced_through_id")
                                )
                                writable.setTransactionSuccessful()
                            } finally {
                                writable.endTransaction()
                            }
                        } catch (e: Throwable) {
                            TrackingDatabase.exportScheduled.set(false)
                            throw e
                        }
                        return true
                    }
                }
                // Reached only when the duty day's expiry is not in the future; nothing is
                // written.
                recordStorageError(db, owner, "measurement_outside_retention", IOException("expired_duty_day"))
                return false
            } finally {
                lock.unlock()
            }
        }

        @JvmStatic
        fun preferencesKey(name: String): PreferenceKey {
            return PreferenceKey(name)
        }

        @JvmStatic
        fun recordMeasurementEvent(
            db: TrackingDatabase,
            owner: Credentials,
            attendanceRecordId: String?,
            type: String,
            recordedAt: String,
            elapsedMs: Long?,
            data: JSONObject,
            stamp: OwnerStamp?
        ) {
            recordMeasurement(db, owner, attendanceRecordId, type, recordedAt, elapsedMs, data, null, null, stamp)
        }

        @JvmStatic
        fun buffer(sink: Sink): BufferedSink {
            return sink.buffer()
        }

        /** Drops the owner's quarantined points older than the policy's raw retention. */
        @JvmStatic
        fun pruneQuarantine(db: TrackingDatabase, owner: Credentials, retention: RetentionPolicy) {
            // The cutoff is now minus rawDays days as an ISO instant string, compared with
            // quarantined_at as text. Example: rawDays 3 deletes rows quarantined more than 72
            // hours ago.
            val (clause, args) = TrackingDatabase.ownerSelection(owner)
            val cutoff = Instant.now().minusSeconds(retention.rawDays * 86_400L).toString()
            db.writableDatabase.delete("kf_tracking_quarantine", "$clause AND quarantined_at < ?", args + cutoff)
        }

        /** Measurement upkeep: erase markers, disposition evidence, expired rows, old exports. */
        @JvmStatic
        fun maintainMeasurements(db: TrackingDatabase) {
            // Runs the upkeep steps in this order. Legacy erase markers are rewritten first,
            // pending dispositions are projected while they are still unexpired, and then expired
            // rows and expired export files are removed.
            migrateEraseMarkers(db)
            projectDispositionEvidence(db, null, null)
            TrackingDatabase.pruneExpired(db.writableDatabase)
            pruneMeasurementExports(db)
        }

        @JvmStatic
        fun migrateEraseMarkers(db: TrackingDatabase) {
            val markers = db.readableDatabase.rawQuery("SELECT key, value FROM kf_tracking_markers", null).use { cursor ->
                val found = ArrayList<Pair<String, Long>>()
                while (cursor.moveToNext()) {
                    val key = cursor.getString(0)
                    // The new keys put a colon after erase_at, so they never match this prefix and
                    // a second run finds nothing to migrate.
                    if (key.startsWith("erase_at_")) {
                        found.add(Pair(key, cursor.getLong(1)))
                    }
                }
                found
            }
            val legacy = markers.filter { it.first != "erase_at_all" }
            if (legacy.isNotEmpty()) {
                val writable = db.writableDatabase
                for ((key, value) in legacy) {
                    val suffix = key.removePrefix("erase_at_")
                    writable.beginTransaction()
                    try {
                        if (value > 0L) {
                            val markerKey = eraseAtKey(suffix)
                            db.writableDatabase.execSQL(
                                "INSERT OR REPLACE INTO kf_tracking_markers (key, value) VALUES (?, MAX(?, COALESCE((SELECT value FROM kf_tracking_markers WHERE key = ?), 0)))",
                                arrayOf<Any?>(markerKey, value, markerKey)
                            )
                        }
                        writable.delete("kf_tracking_markers", "key = ?", arrayOf(key))
                        writable.setTransactionSuccessful()
                    } finally {
                        writable.endTransaction()
                    }
                }
            }
        }

        @JvmStatic
        fun ownerStamp(db: TrackingDatabase, owner: Credentials): OwnerStamp {
            return OwnerStamp(owner, eraseEpoch(db, owner))
        }

        @JvmStatic
        fun optNonBlankString(json: JSONObject, key: String): String? {
            if (!json.isNull(key)) {
                val value = json.optString(key)
                if (!value.isBlank()) {
                    return value
                }
            }
            return null
        }

        @JvmStatic
        fun toMap(json: JSONObject): LinkedHashMap<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            for (key in json.keys().asSequence()) {
                map[key] = unwrapJson(json.get(key))
            }
            return map
        }

        @JvmStatic
        fun classifyAck(response: TrackingHttpResponse): AckOutcome {
            val status = response.code
            val failureKind = response.authenticationResolution
            if (setOf(ReadState.TEMPORARY, ReadState.STORE_UNAVAILABLE).contains(failureKind)) {
                return AckOutcome.RETRY
            }
            if (response.isSuccess) {
                return AckOutcome.CONFIRMED
            }
            if (setOf(401, 403).contains(status) && response.header("Retry-After") != null) {
                return AckOutcome.RETRY
            }
            if (setOf(408, 413, 425, 429).contains(status)) {
                return AckOutcome.RETRY
            }
            if (status == 404) {
                return AckOutcome.ABANDON
            }
            if (status == 422) {
                return AckOutcome.BLOCKED
            }
            if (setOf(401, 403).contains(status) && failureKind == ReadState.DEFINITIVE) {
                return AckOutcome.BLOCKED
            }
            return AckOutcome.RETRY
        }

        @JvmStatic
        fun unwrapJson(value: Any?): Any? {
            if (value != null && value != JSONObject.NULL) {
                if (value is JSONObject) {
                    return toMap(value)
                }
                if (value is JSONArray) {
                    return (0 until value.length()).map { unwrapJson(value.get(it)) }
                }
                return value
            }
            return null
        }

        @JvmStatic
        fun readOwnerState(db: TrackingDatabase, owner: Credentials): JSONObject {
            val selectionArgs = TrackingDatabase.ownerSelection(owner).second
            return db.readableDatabase
                .query(
                    "kf_tracking_owner_state", arrayOf("state"),
                    "employee_id = ? AND tenant_id = ? AND installation_id = ?", selectionArgs, null, null, null
                )
                .use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else JSONObject() }
        }

        @JvmStatic
        fun checkArgumentTwoInts(first: Int, second: Int, template: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(Utils.lenientFormat(template, first, second))
            }
        }

        @JvmStatic
        fun permitsRequestBody(method: String): Boolean {
            return method != "GET" && method != "HEAD"
        }

        @JvmStatic
        fun checkArgumentInt(value: Int, template: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(Utils.lenientFormat(template, value))
            }
        }

        @JvmStatic
        fun projectDispositionEvidence(db: TrackingDatabase, owner: Credentials?, stamp: OwnerStamp?) {
            val writable = db.writableDatabase
            val (clause, selectionArgs) = if (owner != null) {
                TrackingDatabase.ownerSelection(owner)
            } else {
                // 1 = 1 keeps the SQL shape unchanged while matching every owner.
                Pair("1 = 1", arrayOf<String?>())
            }
            val failures = ArrayList<Pair<Credentials, Exception>>()
            DbLocks.rwLock.readLock().lock()
            try {
                val sql = "SELECT * FROM kf_tracking_dispositions WHERE projected = 0 AND " + clause +
                    " AND expires_at_ms > ?"
                writable.rawQuery(sql, selectionArgs + System.currentTimeMillis().toString()).use { cursor ->
                    fun text(column: String) = cursor.getString(cursor.getColumnIndexOrThrow(column))
                    while (cursor.moveToNext()) {
                        val rowOwner = Credentials(text("tenant_id"), text("employee_id"), text("installation_id"))
                        val sourceKey = text("source_key")
                        val attendanceRecordId = text("attendance_record_id")
                        val acknowledgedAt = text("acknowledged_at")
                        val dutyDay = Pair(text("duty_day"), text("time_zone"))
                        val data = text("data")
                        // Each row gets its own transaction, so one failing row does not undo the
                        // others.
                        synchronized(DbLocks.lock) {
                            writable.beginTransaction()
                            try {
                                // A stale stamp skips only rows of that stamp's owner; rows of
                                // other owners are still projected. The projected = 0 condition
                                // makes a row that is already projected update 0 rows, which skips
                                // the measurement.
                                val updated = if (stamp != null && stamp.owner == rowOwner && !isStampCurrent(db, stamp)) {
                                    0
                                } else {
                                    val values = ContentValues()
                                    values.put("projected", 1)
                                    writable.update(
                                        "kf_tracking_dispositions", values,
                                        "source_key = ? AND projected = 0", arrayOf(sourceKey)
                                    )
                                }
                                if (updated > 0) {
                                    // recordMeasurement's own transaction nests inside this one,
                                    // so an exception there also undoes the projected flag. Its
                                    // sourceKey check keeps a second point_ack for the same
                                    // disposition from being written.
                                    recordMeasurement(
                                        db, rowOwner, attendanceRecordId, "point_ack", acknowledgedAt!!, null,
                                        JSONObject(data), sourceKey, dutyDay, stamp
                                    )
                                }
                                writable.setTransactionSuccessful()
                            } catch (e: Exception) {
                                failures.add(Pair(rowOwner, e))
                            } finally {
                                writable.endTransaction()
                            }
                        }
                    }
                }
            } finally {
                DbLocks.rwLock.readLock().unlock()
            }
            // Each error goes through recordStorageError, which swallows its own failures, once
            // the cursor and lock are released.
            for ((failedOwner, error) in failures) {
                recordStorageError(db, failedOwner, "record_point_ack_measurement_failed", error)
            }
        }

        @JvmStatic
        fun checkArgumentLong(value: Long, template: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(Utils.lenientFormat(template, value))
            }
        }

        @JvmStatic
        fun pruneMeasurementExports(db: TrackingDatabase) {
            val context = db.context
            val exportDirs = File(context.cacheDir, "tracking-measurements").listFiles() ?: arrayOf()
            val exportCandidates = ArrayList<File>()
            for (dir in exportDirs) {
                exportCandidates.addAll((dir.listFiles() ?: arrayOf()).asList())
            }
            val exportFiles = exportCandidates.filter { it.isFile && it.extension == "json" }
            val cacheDirs = context.cacheDir.listFiles() ?: arrayOf()
            val legacyDirs = cacheDirs.filter { it.isDirectory && it.name != "tracking-measurements" }
            val legacyCandidates = ArrayList<File>()
            for (dir in legacyDirs) {
                legacyCandidates.addAll((dir.listFiles() ?: arrayOf()).asList())
            }
            // The legacy search covers every other direct subdirectory of cacheDir, one level
            // deep.
            val legacyFiles = legacyCandidates.filter {
                it.isFile && CaptureRecorder.exportFileNamePattern.matches(it.name)
            }
            for (file in exportFiles + legacyFiles) {
                val name = file.name
                // Expiry comes from the file name: the text after the 11th character up to the
                // next hyphen, read as epoch milliseconds. If that does not parse,
                // DbLocks.expiryMillis is applied to the first 10 characters with a +18:00 zone,
                // and 0 is used if that throws. Example: any 11 characters followed by 5000-x.json
                // give 5000, which is already past.
                val expiresAtMs = name.drop(11).substringBefore('-').toLongOrNull()
                    ?: runCatching { DbLocks.expiryMillis(file.name.take(10), "+18:00") }.getOrDefault(0L)
                // Only files whose expiry is at or before now are touched, so a fallback value of
                // 0 always counts as expired.
                if (expiresAtMs <= System.currentTimeMillis() && !file.delete()) {
                    throw IllegalStateException("measurement_export_prune_failed")
                }
            }
        }

        @JvmStatic
        fun checkArgumentMessage(message: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException(message.toString())
            }
        }

        @JvmStatic
        fun queueSnapshot(db: TrackingDatabase, owner: Credentials): TrackingQueueSnapshot {
            val readable = db.readableDatabase
            val selectionArgs = TrackingDatabase.ownerSelection(owner).second
            readable.beginTransactionNonExclusive()
            try {
                val pendingCount = readable.rawQuery(
                    "SELECT COUNT(*) FROM kf_tracking_points WHERE uploaded_at IS NULL AND employee_id = ? AND tenant_id = ? AND installation_id = ?",
                    selectionArgs
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
                // Finds the oldest pending row by insertion id; it supplies created_locally_at and
                // the id that pendingAgeMs measures from.
                val oldest: Pair<String?, Long?> = readable.rawQuery(
                    "SELECT created_locally_at, id FROM kf_tracking_points WHERE uploaded_at IS NULL AND employee_id = ? AND tenant_id = ? AND installation_id = ? ORDER BY id LIMIT 1",
                    selectionArgs
                ).use { cursor ->
                    if (cursor.moveToFirst()) Pair(cursor.getString(0), cursor.getLong(1)) else Pair(null, null)
                }
                val oldestCreatedAt = oldest.first
                val oldestId = oldest.second
                // Finds the oldest pending row by recorded time. julianday parses recorded_at as a
                // date and id breaks ties, so this can be a different row from the one above when
                // points arrive out of order.
                val oldestRecordedAt = readable.rawQuery(
                    "SELECT recorded_at FROM kf_tracking_points WHERE uploaded_at IS NULL AND employee_id = ? AND tenant_id = ? AND installation_id = ? ORDER BY julianday(recorded_at), id LIMIT 1",
                    selectionArgs
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                val state = readOwnerState(db, owner)
                val lastSuccessfulUploadAt = optNonBlankString(state, "lastSuccessfulUploadAt")
                // With no pending rows, oldestId is null and the age stays null.
                val oldestPendingAgeMs = oldestId?.let { PendingRows.pendingAgeMs(db, "kf_tracking_points", it) }
                val snapshot = TrackingQueueSnapshot(
                    pendingCount, oldestRecordedAt, oldestCreatedAt, lastSuccessfulUploadAt, state, oldestId,
                    oldestPendingAgeMs
                )
                readable.setTransactionSuccessful()
                return snapshot
            } finally {
                readable.endTransaction()
            }
        }

        @JvmStatic
        fun checkArgument(expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException()
            }
        }

        @JvmStatic
        fun checkArgumentTwoLongs(expression: Boolean, template: String?, first: Long, second: Long) {
            if (!expression) {
                throw IllegalArgumentException(Utils.lenientFormat(template, first, second))
            }
        }

        @JvmStatic
        fun checkArgumentObject(expression: Boolean, template: String?, value: Any?) {
            if (!expression) {
                throw IllegalArgumentException(Utils.lenientFormat(template, value))
            }
        }

        @JvmStatic
        fun isStampCurrent(db: TrackingDatabase, stamp: OwnerStamp?): Boolean {
            return stamp == null || eraseEpoch(db, stamp.owner) == stamp.epoch
        }

        @JvmStatic
        fun checkArgumentTwoObjects(expression: Boolean, template: String?, first: Any?, second: Comparable<*>?) {
            if (!expression) {
                throw IllegalArgumentException(Utils.lenientFormat(template, first, second))
            }
        }

        @JvmStatic
        fun recordStorageError(db: TrackingDatabase, owner: Credentials, reason: String, error: Exception) {
            Log.e("TrackingStorage", reason + ": " + error.javaClass.simpleName)
            runCatching { updateOwnerState(db, owner, SwitchedCallback(4, reason, error)) }
        }

        @JvmStatic
        fun checkElementIndex(index: Int, size: Int) {
            if (index >= 0 && index < size) {
                return
            }
            val message: String
            if (index >= 0) {
                if (size < 0) {
                    throw IllegalArgumentException("negative size: $size")
                }
                message = Utils.lenientFormat("%s (%s) must be less than size (%s)", "index", index, size)
            } else {
                message = Utils.lenientFormat("%s (%s) must not be negative", "index", index)
            }
            throw IndexOutOfBoundsException(message)
        }

        @JvmStatic
        fun namedPreferencesKey(name: String): PreferenceKey {
            return PreferenceKey(name)
        }

        @JvmStatic
        fun checkNotNullValue(value: Any?, message: String?) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        @JvmStatic
        fun throwSqlError(code: Int, message: String?) {
            val builder = StringBuilder()
            builder.append("Error code: $code")
            if (message != null) {
                builder.append(", message: $message")
            }
            throw SQLException(builder.toString())
        }

        @JvmStatic
        fun requireHandle(handle: Handle) {
            // Only rejects a null handle through the parameter's non-null check.
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readAllBytes(stream: InputStream): ByteArray {
            val buffers = ArrayDeque<ByteArray>(20)
            // highestOneBit(0) is 0, so this evaluates to 128.
            var bufferSize = Math.min(8192, Math.max(128, Integer.highestOneBit(0) * 2))
            var total = 0
            while (total < 2147483639) {
                // The last chunk is trimmed so the running total cannot pass the cap.
                val chunkSize = Math.min(bufferSize, 2147483639 - total)
                val chunk = ByteArray(chunkSize)
                buffers.add(chunk)
                var offset = 0
                while (offset < chunkSize) {
                    val read = stream.read(chunk, offset, chunkSize - offset)
                    // End of stream returns the bytes read so far; the last chunk may be only
                    // partly filled, and combineBuffers copies just total bytes.
                    if (read == -1) {
                        return combineBuffers(buffers, total)
                    }
                    offset += read
                    total += read
                }
                // Growth is computed as a Long and clamped to the Int range, so doubling a large
                // chunk size cannot wrap around.
                val next = bufferSize.toLong() * (if (bufferSize < 4096) 4 else 2)
                bufferSize = when {
                    next > 2147483647L -> Int.MAX_VALUE
                    next < -2147483648L -> Int.MIN_VALUE
                    else -> next.toInt()
                }
            }
            if (stream.read() != -1) {
                throw OutOfMemoryError("input is too large to fit in a byte array")
            }
            return combineBuffers(buffers, 2147483639)
        }

        @JvmStatic
        fun checkPositionIndex(index: Int, size: Int) {
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException(badPositionIndex(index, size, "index"))
            }
        }

        @JvmStatic
        fun dataToByteArray(data: Data): ByteArray {
            val values = data.keyValueMap
            try {
                val output = ByteArrayOutputStream()
                return DataOutputStream(output).use { stream ->
                    stream.writeShort(-21521)
                    stream.writeShort(1)
                    stream.writeInt(values.size)
                    for ((key, value) in values) {
                        writeValue(stream, key, value)
                    }
                    stream.flush()
                    if (stream.size() > 10240) {
                        throw IllegalStateException("Data cannot occupy more than 10240 bytes when serialized")
                    }
                    output.toByteArray()
                }
            } catch (e: IOException) {
                Logger.get().error(Logger.tagWithPrefix("Data"), "Error in Data#toByteArray: ", e)
                return ByteArray(0)
            }
        }

        @JvmStatic
        fun checkPositionIndexes(start: Int, end: Int, size: Int) {
            if (start < 0 || end < start || end > size) {
                throw IndexOutOfBoundsException(
                    if (start >= 0 && start <= size) {
                        if (end >= 0 && end <= size) {
                            Utils.lenientFormat("end index (%s) must not be less than start index (%s)", end, start)
                        } else {
                            badPositionIndex(end, size, "end index")
                        }
                    } else {
                        badPositionIndex(start, size, "start index")
                    }
                )
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun writeValue(stream: DataOutputStream, key: String, value: Any?) {
            when (value) {
                null -> stream.writeByte(0)
                is Boolean -> {
                    stream.writeByte(1)
                    stream.writeBoolean(value)
                }
                is Byte -> {
                    stream.writeByte(2)
                    stream.writeByte(value.toInt())
                }
                is Int -> {
                    stream.writeByte(3)
                    stream.writeInt(value)
                }
                is Long -> {
                    stream.writeByte(4)
                    stream.writeLong(value)
                }
                is Float -> {
                    stream.writeByte(5)
                    stream.writeFloat(value)
                }
                is Double -> {
                    stream.writeByte(6)
                    stream.writeDouble(value)
                }
                is String -> {
                    stream.writeByte(7)
                    stream.writeUTF(value)
                }
                is Array<*> -> {
                    val arrayClass = value::class
                    // The array's runtime class picks the tag, so an Array<Any> holding only
                    // strings is refused.
                    val type = when (arrayClass) {
                        Array<Boolean>::class -> 8
                        Array<Byte>::class -> 9
                        Array<Int>::class -> 10
                        Array<Long>::class -> 11
                        Array<Float>::class -> 12
                        Array<Double>::class -> 13
                        Array<String>::class -> 14
                        else -> throw IllegalArgumentException(
                            "Unsupported value type " + value::class.qualifiedName
                        )
                    }
                    stream.writeByte(type)
                    stream.writeInt(value.size)
                    // Null elements are written as the type's zero or false, and as the fixed
                    // marker string in String arrays, which readValue turns back into null. Only
                    // String arrays keep their nulls after a round trip.
                    for (element in value) {
                        when (type) {
                            8 -> stream.writeBoolean((element as? Boolean) ?: false)
                            9 -> stream.writeByte((element as? Byte)?.toInt() ?: 0)
                            10 -> stream.writeInt((element as? Int) ?: 0)
                            11 -> stream.writeLong((element as? Long) ?: 0L)
                            12 -> stream.writeFloat((element as? Float) ?: 0.0f)
                            13 -> stream.writeDouble((element as? Double) ?: 0.0)
                            14 -> stream.writeUTF(
                                (element as? String) ?: "androidx.work.Data-95ed6082-b8e9-46e8-a73f-ff56f00f5d9d"
                            )
                        }
                    }
                }
                else -> throw IllegalArgumentException("Unsupported value type " + value::class.simpleName)
            }
            stream.writeUTF(key)
        }

        @JvmStatic
        fun checkStateMessage(message: String?, expression: Boolean) {
            if (!expression) {
                throw IllegalStateException(message.toString())
            }
        }

        @JvmStatic
        fun updateOwnerState(db: TrackingDatabase, owner: Credentials, update: JSONObject.() -> Any?): JSONObject {
            val writable = db.writableDatabase
            writable.beginTransaction()
            try {
                val state = readOwnerState(db, owner)
                update(state)
                val values = ownerValues(owner)
                values.put("state", state.toString())
                // The whole state JSON is read, changed and written back in one transaction,
                // replacing the row.
                check(writable.insertWithOnConflict("kf_tracking_owner_state", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L)
                writable.setTransactionSuccessful()
                return state
            } finally {
                writable.endTransaction()
            }
        }

        @JvmStatic
        fun checkState(expression: Boolean) {
            if (!expression) {
                throw IllegalStateException()
            }
        }

        @JvmStatic
        fun guardReflection(description: String?, probe: () -> Boolean): Boolean {
            try {
                val available = probe()
                if (!available && description != null) {
                    Log.e("ReflectionGuard", description)
                }
                return available
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: " + (description ?: ""))
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: " + (description ?: ""))
            }
            return false
        }

        @JvmStatic
        fun checkedByte(value: Long): Byte {
            checkArgumentLong(value, "out of range: %s", value shr 8 == 0L)
            return value.toInt().toByte()
        }

        @JvmStatic
        fun ownerValues(owner: Credentials): ContentValues {
            val values = ContentValues()
            values.put("tenant_id", owner.tenantId)
            values.put("employee_id", owner.employeeId)
            values.put("installation_id", owner.installationId)
            return values
        }

        @JvmStatic
        fun combineBuffers(buffers: ArrayDeque<ByteArray>, totalLength: Int): ByteArray {
            if (buffers.isEmpty()) {
                return ByteArray(0)
            }
            val first = buffers.remove()
            if (first.size == totalLength) {
                return first
            }
            var remaining = totalLength - first.size
            val result = Arrays.copyOf(first, totalLength)
            while (remaining > 0) {
                val next = buffers.remove()
                val count = Math.min(remaining, next.size)
                System.arraycopy(next, 0, result, totalLength - remaining, count)
                remaining -= count
            }
            return result
        }
    }
}
