/*
 * Uploads each tracked owner's queued location points and health events to the server, and reports
 * one lifecycle state per owner storage key. A pass in planUploads works in order: loadOwners
 * loads the sessions, then each owner is checked for a stored upload block, the minimum build, its
 * retry time and whether its queue is due. If all pass, handleFlush sends one batch of points and
 * uploadHealthEvents sends queued events. Writes after a request go through runUnderReadLock with
 * an OwnerStamp taken before the request, so they are skipped if that stamp is no longer current.
 * handleHttpError can store a block reason that isUploadBlocked later reads or clears.
 */
package app.tracking

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.SystemClock
import callbacks.SharedCallback
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import cursors.getBooleanOrNull
import cursors.getDoubleOrNull
import cursors.getStringOrNull
import lifecycle.LifecyclePlanner
import org.json.JSONArray
import org.json.JSONObject
import app.tracking.health.HealthUtils
import app.tracking.storage.TrackingStorageHelper
import app.tracking.status.TrackingStatusReporter
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.read

/**
 * Closing it closes the database helper. Several methods keep state between calls: the
 * attendance-check clock and the owner lists set by loadOwners.
 */
internal class LocationUploader(context: Context) : AutoCloseable {
    val api = TrackingClient(context)
    val appContext: Context = context.applicationContext
    val coordinator = TrackingCoordinator.getInstance(appContext)
    val store = coordinator.credentialStore
    /**
     * Every query, owner-state update and health-event insert below goes through this one helper.
     */
    @JvmField val dbHelper = TrackingDatabase(appContext, SecurePrefsProvider(context, 0))
    /**
     * Starts negative so the first attendance check is never delayed: elapsedRealtime() is at
     * least 0, so now minus -900000 is always at least 900000, which passes the 600000 ms test.
     */
    var lastAttendanceCheckMs = -900_000L
    val pendingKeys = mutableSetOf<String>()
    /**
     * Adds 600000 ms to a zero Duration.
     */
    val attendanceCheckIntervalMs = kotlin.time.Duration.ZERO.inWholeMilliseconds + 600_000L
    /**
     * Overwritten by every loadOwners call, so these lists reflect the most recent load only.
     */
    var retryOwners: List<String> = emptyList()
    var blockedOwners: List<String> = emptyList()
    val outcomeCache = mutableMapOf<PendingCheckout, TrackingHttpResponse>()

    /**
     * A failed response leads to a stored block only if all of these hold: its authentication
     * resolution is not temporary, the code is 4xx other than 408, 413, 425 or 429, and there is
     * no Retry-After header. A 401 or 403 then blocks unless the body is exactly
     * "owner_credential_unavailable". Any other code also needs a JSON object body that names an
     * error code or, for 422, holds a validation list.
     */
    fun handleHttpError(session: NativeTrackingSession, response: TrackingHttpResponse, operation: String) {
        val bodyText = response.bodyText
        val code = response.code
        val temporary = response.authenticationResolution in
            setOf(ReadState.TEMPORARY, ReadState.STORE_UNAVAILABLE)
        var blockUpload = false
        if (!temporary && code in 400..499 && code !in setOf(408, 413, 425, 429) &&
            response.header("Retry-After") == null
        ) {
            if (code != 401 && code != 403) {
                // A body that is not a JSON object leaves blockUpload false, so a plain-text 400
                // never blocks.
                val json = runCatching { JSONObject(bodyText) }.getOrNull()
                if (json != null) {
                    // A non-blank error code in the body or in its "detail" object marks a permanent rejection
                    val hasErrorCode = listOfNotNull(json, json.optJSONObject("detail")).any { candidate ->
                        listOf("error_code", "errorCode", "code").any { key ->
                            val value = candidate.opt(key) as? String
                            // Only string values count. A numeric "code" such as 17 fails the as?
                            // String cast and is ignored.
                            value != null && !value.isBlank()
                        }
                    }
                    // So does a well-formed validation error list
                    blockUpload = hasErrorCode || (code == 422 && run {
                        val details = json.optJSONArray("detail")
                        details != null && details.length() > 0 && (0 until details.length()).all { index ->
                            val item = details.optJSONObject(index)
                            item != null && item.optJSONArray("loc") != null &&
                                !item.optString("msg").isBlank() && !item.optString("type").isBlank()
                        }
                    })
                }
            } else {
                blockUpload = bodyText != "owner_credential_unavailable"
            }
        }
        if (blockUpload) {
            // Outside 401/403, a block needs a body that parses as a JSON object. Such a body can
            // never equal these two plain strings, so those two reasons only arise from 401 or
            // 403.
            val reason = if (bodyText == "credential_owner_mismatch") {
                "credential_owner_mismatch"
            } else if (bodyText == "untrusted_origin") {
                "untrusted_origin"
            } else if (code != 401 && code != 403) {
                // For example, operation "upload" with code 422 gives the reason
                // "upload_http_422".
                operation + "_http_" + code
            } else {
                "authentication_rejected"
            }
            var blocked = false
            // The lambda runs with the owner's metadata JSONObject as its receiver. The first
            // stored reason is kept, so later failures neither overwrite it nor log upload_blocked
            // again.
            TrackingStorageHelper.updateOwnerState(dbHelper, session.toKey()) {
                val metadata = this
                if (TrackingStorageHelper.optNonBlankString(metadata, "uploadBlockedReason") == null) {
                    metadata.put("uploadBlockedReason", reason)
                    // Uses the fingerprint carried on the response if present, otherwise one
                    // computed from the session.
                    metadata.put("uploadBlockedCredential", response.credentialFingerprint ?: TrackingStatusReporter.credentialFingerprint(session))
                    blocked = true
                }
            }
            if (blocked) {
                logEvent(session, "upload_blocked", "critical", JSONObject().put("reason", reason))
            }
        }
    }

    /**
     * Computes a state for each owner key without uploading anything. An owner that is excluded,
     * suspended in its lifecycle store or upload-blocked gets BLOCKED; every other owner is
     * decided by its planner as if its upload had succeeded.
     */
    fun currentStates(excludedOwners: Set<String>): LinkedHashMap<String, LifecycleState> {
        // A failure of this first write is swallowed, but a failure of the closing write on the
        // last line propagates to the caller.
        runCatching { coordinator.write(SessionStoreAction(coordinator, 2)) }
        val sessions = loadOwners()
        val states = LinkedHashMap<String, LifecycleState>()
        for (session in sessions) {
            val ownerKey = session.toKey().toStorageKey()
            val candidate = if (!excludedOwners.contains(ownerKey) &&
                !store.forOwner(session.storeNamespace).lifecycle.isSuspended(session.toKey()) &&
                !isUploadBlocked(session)
            ) {
                planStatus(session).decide(session.toKey(), true)
            } else {
                LifecycleState.BLOCKED
            }
            // Several sessions can share one storage key. For example, BLOCKED followed by RETRY
            // for the same key ends as RETRY.
            states[ownerKey] = mergeState(states[ownerKey], candidate)
        }
        coordinator.write(SessionStoreAction(coordinator, 3))
        return states
    }

    /**
     * Reads the lists left by the last loadOwners call, so it only means something after a load.
     * Unavailable namespaces are reported before owners that need repair.
     */
    fun ensureCredentialsUsable() {
        if (blockedOwners.isNotEmpty()) {
            val kind = FaultKind.UNKNOWN
            throw TrackingCredentialsException(kind, TrackingStoreUnavailableException(kind))
        }
        if (retryOwners.isNotEmpty()) {
            throw CredentialRepairException(retryOwners)
        }
    }

    fun stopTrackingService(session: NativeTrackingSession) {
        val ownerKey = session.toKey().toStorageKey()
        val recordId = session.recordId
        // A null generation from the store task means no stop intent is sent at all.
        val generation = coordinator.write(StoreTask(coordinator, ownerKey, recordId, 1)) as Long?
        if (generation != null) {
            // The extras carry the owner key, record id and session generation along with the stop
            // reason.
            try {
                val intent = Intent(appContext, PelneTecTrackingService::class.java)
                intent.action = "com.pelnetec.pelnetec_mobile.tracking.STOP"
                intent.putExtra("stop_reason", "server_tracking_inactive")
                intent.putExtra("stop_owner_key", session.toKey().toStorageKey())
                intent.putExtra("stop_record_id", recordId)
                intent.putExtra("stop_session_generation", generation)
                // On Android 8 and later, startService can throw IllegalStateException while the
                // app is in the background. Here any exception is logged as a warning health event
                // and not rethrown.
                appContext.startService(intent)
            } catch (e: Exception) {
                val details = JSONObject().put("reason", "server_tracking_inactive")
                    .put("error", (e.localizedMessage ?: e.toString()).take(300))
                logEvent(session, "service_stopped", "warning", details)
            }
        }
    }

    /**
     * Holds the shared read lock across both the stamp check and the block, so the two run as one
     * step with respect to any holder of the write lock. A stale stamp skips the block silently,
     * and the block's result is discarded.
     */
    fun runUnderReadLock(stamp: OwnerStamp, block: () -> Any?) {
        DbLocks.rwLock.read {
            if (TrackingStorageHelper.isStampCurrent(dbHelper, stamp)) {
                block()
            }
        }
    }

    /**
     * Sends at most 100 unuploaded events of one owner, oldest recorded_at first, in a single
     * batch request. It returns true when there is nothing to send or the request succeeds, and
     * false otherwise. The stamp is read before the query, so storage changes made during the
     * request make the follow-up task a no-op.
     */
    fun uploadHealthEvents(session: NativeTrackingSession): Boolean {
        val stamp = TrackingStorageHelper.ownerStamp(dbHelper, session.toKey())
        val owner = session.toKey()
        val events = ArrayList<QueuedHealthEvent>()
        val selectionArgs = TrackingDatabase.ownerSelection(owner).second
        dbHelper.readableDatabase.query(
            "kf_tracking_health_events", null,
            "uploaded_at IS NULL AND employee_id = ? AND tenant_id = ? AND installation_id = ?", selectionArgs,
            null, null, "recorded_at ASC", 100.toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                events.add(
                    QueuedHealthEvent(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("client_uuid")),
                        cursor.getStringOrNull("attendance_record_id"),
                        cursor.getStringOrNull("employee_id"),
                        cursor.getString(cursor.getColumnIndexOrThrow("event_type")),
                        cursor.getString(cursor.getColumnIndexOrThrow("severity")),
                        cursor.getString(cursor.getColumnIndexOrThrow("recorded_at")),
                        cursor.getString(cursor.getColumnIndexOrThrow("payload")),
                    )
                )
            }
        }
        if (events.isEmpty()) {
            return true
        }
        val body = deviceInfo()
        val array = JSONArray()
        for (event in events) {
            val item = JSONObject().put("clientUuid", event.clientUuid).put("eventType", event.eventType)
                .put("severity", event.severity).put("recordedAt", event.recordedAt)
            val payload = event.payload
            if (payload != null && !payload.isBlank()) {
                // JSONObject(payload) throws if the stored text is not a JSON object, and nothing
                // in this method catches that. Blank or null payloads are simply left out.
                item.put("payload", JSONObject(payload))
            }
            array.put(item)
        }
        val response = postJson(this, session, "/tracking/health-events/batch", body.put("events", array), stamp)
        // The upload cadence is handed to the follow-up task in both the success and the failure
        // case.
        val cadence = TrackingPolicyStore.forCredential(appContext, session).currentPolicy.policy.upload
        if (response.isSuccess) {
            // Success and failure use the same task type, differing only in its final argument.
            runUnderReadLock(stamp, HealthEventsTask(this, session, cadence, response, stamp, events, 0))
            return true
        }
        runUnderReadLock(stamp, HealthEventsTask(this, session, cadence, response, stamp, events, 1))
        return false
    }

    /**
     * Sends one batch of the owner's oldest unuploaded points and applies the server's per-point
     * dispositions. It returns true only when those dispositions were recorded, or when no points
     * were queued. Every other path returns false, including a stale stamp, a failed request, an
     * incomplete acknowledgement or a commit error. With an empty queue, it may instead check
     * whether today's attendance is still open.
     */
    fun handleFlush(session: NativeTrackingSession): Boolean {
        val policy = TrackingPolicyStore.forCredential(appContext, session).currentPolicy.policy
        val stamp = TrackingStorageHelper.ownerStamp(dbHelper, session.toKey())
        // maxPointsPerRequest caps the query, so the batch can never be larger than this value.
        val limit = policy.upload.maxPointsPerRequest
        val owner = session.toKey()
        val points = ArrayList<LocationPoint>()
        val selectionArgs = TrackingDatabase.ownerSelection(owner).second
        dbHelper.readableDatabase.query(
            "kf_tracking_points", null,
            "uploaded_at IS NULL AND employee_id = ? AND tenant_id = ? AND installation_id = ?", selectionArgs,
            null, null, "recorded_at ASC", limit.toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                points.add(
                    LocationPoint(
                        cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                        cursor.getString(cursor.getColumnIndexOrThrow("client_uuid")),
                        cursor.getStringOrNull("attendance_record_id"),
                        cursor.getStringOrNull("employee_id"),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("lat")),
                        cursor.getDouble(cursor.getColumnIndexOrThrow("lng")),
                        cursor.getDoubleOrNull("accuracy"),
                        cursor.getDoubleOrNull("speed"),
                        cursor.getDoubleOrNull("heading"),
                        cursor.getDoubleOrNull("altitude"),
                        cursor.getBooleanOrNull("is_moving"),
                        cursor.getDoubleOrNull("battery_level"),
                        cursor.getBooleanOrNull("battery_is_charging"),
                        cursor.getString(cursor.getColumnIndexOrThrow("provider")),
                        cursor.getString(cursor.getColumnIndexOrThrow("recorded_at")),
                        cursor.getString(cursor.getColumnIndexOrThrow("created_locally_at")),
                        cursor.getBooleanOrNull("is_mock") ?: false,
                        TrackingStorageHelper.getNullableLong(cursor, "elapsed_realtime_nanos"),
                        cursor.getStringOrNull("accuracy_flag"),
                        cursor.getDoubleOrNull("accuracy_bound_m"),
                        TrackingStorageHelper.getNullableLong(cursor, "capture_policy_version"),
                        cursor.getStringOrNull("capture_session_id"),
                        cursor.getInt(cursor.getColumnIndexOrThrow("upload_attempt_count")),
                    )
                )
            }
        }
        if (points.isNotEmpty()) {
            // One batch only carries points of a single attendance record
            val recordId = points.first().attendanceRecordId
            // For example, record ids A, A, B, A give a batch of the first two A points; the rest
            // wait for a later flush. Points with a null record id group together in the same way.
            val batch = ArrayList(points.takeWhile { it.attendanceRecordId == recordId })
            val batchId = UUID.randomUUID().toString()
            val uploadedAt = Instant.now().toString()
            var health = TrackingStorageHelper.queueSnapshot(dbHelper, session.toKey())
            if (session.ended) {
                // Re-parsing the capture text builds a new object, so setting "active" to false
                // does not change the snapshot's own capture object.
                health = health.copy(capture = JSONObject(health.capture.toString()).put("active", false))
            }
            val body = deviceInfo().put("clientBatchId", batchId)
                .put("queueHealth", health.toJson(policy, dbHelper.availableBytes()))
                .put("source", "native_android_v1")
            // A null or blank record id leaves attendanceRecordId out of the body entirely.
            if (recordId != null && !recordId.isBlank()) {
                body.put("attendanceRecordId", recordId)
            }
            val locations = JSONArray()
            for (point in batch) {
                // In extras, missing optional values are sent as explicit JSON null. In the
                // location object itself, the same kind of gaps are simply omitted.
                val extras = JSONObject().put("provider", point.provider).put("engine", "native_android_v1")
                    .put("receivedAt", point.receivedAt).put("uploadedAt", uploadedAt).put("isMock", point.isMock)
                    .put("accuracyFlag", point.accuracyFlag ?: JSONObject.NULL)
                    .put("accuracyBoundM", point.accuracyBoundM ?: JSONObject.NULL)
                    .put("capturePolicyVersion", point.capturePolicyVersion ?: JSONObject.NULL)
                    .put("elapsedRealtimeNanos", point.elapsedRealtimeNanos ?: JSONObject.NULL)
                val location = JSONObject().put("uuid", point.clientUuid).put("lat", point.latitude)
                    .put("lng", point.longitude)
                putIfFinite(location, "accuracy", point.accuracy)
                putIfFinite(location, "speed", point.speed)
                putIfFinite(location, "heading", point.heading)
                putIfFinite(location, "altitude", point.altitude)
                val isMoving = point.isMoving
                if (isMoving != null) {
                    location.put("isMoving", isMoving)
                }
                putIfFinite(location, "batteryLevel", point.batteryLevel)
                val batteryIsCharging = point.batteryIsCharging
                if (batteryIsCharging != null) {
                    location.put("batteryIsCharging", batteryIsCharging)
                }
                locations.put(location.put("recordedAt", point.recordedAt).put("extras", extras))
            }
            // The request goes through api.sendRequest directly rather than postJson, because the
            // batch's points and the stamp are passed along with it.
            val response = api.sendRequest(
                session, "/locations/batch/v2", body.put("locations", locations), points = batch, tracker = stamp
            )
            // If the owner's stamp changed during the request, the response is ignored and the
            // method falls through to return false.
            if (TrackingStorageHelper.isStampCurrent(dbHelper, stamp)) {
                val policyVersion = runCatching {
                    JSONObject(response.bodyText).opt("policyVersion") as? Number
                }.getOrNull()
                // Only integer JSON numbers count. A policyVersion of 5.0 parses as a Double and
                // is ignored, and so is any version not above the current one.
                if (policyVersion != null && (policyVersion is Int || policyVersion is Long) &&
                    policyVersion.toLong() > policy.policyVersion
                ) {
                    val version = policyVersion.toLong()
                    val service = PelneTecTrackingService.instance
                    val current = service?.store?.readCredentialOrNull("")
                    // The running tracking service applies the new version only if it holds this
                    // exact owner and the same base URL, ignoring trailing slashes. Otherwise the
                    // policy is resolved on a new thread that nobody waits for.
                    if (service != null && current != null && current.toKey() == session.toKey() &&
                        current.apiBaseUrl.trimEnd('/') == session.apiBaseUrl.trimEnd('/')
                    ) {
                        service.applyPolicyVersion(version)
                    } else {
                        Thread { TrackingPolicyStore.forCredential(appContext, session).resolvePolicy(PolicyRequestContext(session.tenantId, session.employeeId, session.apiBaseUrl, session.accessToken), version) }.start()
                    }
                }
                if (!response.isSuccess) {
                    // These two body texts skip the failure task. They fall through to return
                    // false at the end, leaving the points queued.
                    if (response.bodyText !in listOf("native_rate_wait", "request_reservation_failed")) {
                        runUnderReadLock(stamp, LocationUploadTask(this, session, policy, response, stamp, batch, batchId))
                        return false
                    }
                } else {
                    val bodyText = response.bodyText
                    if (!session.ended) {
                        var inactive = false
                        try {
                            // Only a literal boolean false stops tracking; a missing key, a
                            // non-boolean value or an unparseable body keeps it running. A parse
                            // failure here is ignored, and the ack parsing below reports it as
                            // unparseable_response.
                            inactive = JSONObject(bodyText).opt("trackingActive") == false
                        } catch (e: Exception) {
                        }
                        if (inactive) {
                            stopTrackingService(session)
                        }
                    }
                    val clientUuids = batch.map { it.clientUuid }
                    val invalid: (String) -> IngestAck = { reason ->
                        IngestAck(emptySet(), emptyMap(), false, reason)
                    }
                    // Every uploaded point needs exactly one final disposition from the server
                    val result: IngestAck = run parse@{
                        val json = try {
                            JSONObject(bodyText)
                        } catch (e: Exception) {
                            return@parse invalid("unparseable_response")
                        }
                        // The as? Int cast means a version sent as a decimal, such as 3.0, counts
                        // as 0. That yields protocol_version_0.
                        val protocolVersion = json.opt("protocolVersion") as? Int ?: 0
                        if (protocolVersion < 3) {
                            return@parse invalid("protocol_version_$protocolVersion")
                        }
                        val dispositions = json.optJSONArray("dispositions")
                            ?: return@parse invalid("dispositions_missing")
                        val expected = clientUuids.toSet()
                        val stored = LinkedHashSet<String>()
                        val rejected = LinkedHashMap<String, String>()
                        val seen = LinkedHashSet<String>()
                        var retryable = false
                        // A single malformed, unsolicited or repeated item rejects the whole
                        // acknowledgement, even if the other items are valid.
                        for (index in 0 until dispositions.length()) {
                            val item = dispositions.optJSONObject(index)
                                ?: return@parse invalid("malformed_disposition")
                            val clientUuid = item.optString("clientUuid").takeUnless { it.isBlank() }
                                ?: return@parse invalid("malformed_disposition")
                            if (!expected.contains(clientUuid)) {
                                return@parse invalid("unsolicited_disposition")
                            }
                            if (!seen.add(clientUuid)) {
                                return@parse invalid("duplicate_disposition")
                            }
                            // An unknown or missing outcome only sets a flag, so the loop keeps
                            // checking later items for structural errors first.
                            when (item.optString("outcome")) {
                                "duplicate_stored", "stored" -> stored.add(clientUuid)
                                "terminal_rejected" ->
                                    rejected[clientUuid] = item.optString("reason").ifBlank { "unspecified" }
                                else -> retryable = true
                            }
                        }
                        if (retryable) {
                            invalid("retryable_outcome")
                        } else if (seen.size != expected.size) {
                            invalid("incomplete_disposition_set")
                        } else {
                            IngestAck(stored, rejected, true, null)
                        }
                    }
                    // An incomplete acknowledgement is handed to the upload task under the stamp
                    // check, and the flush reports failure.
                    if (!result.isComplete) {
                        runUnderReadLock(
                            stamp, TrackingUploadTask(this, session, policy, response, stamp, batch, batchId, result)
                        )
                        return false
                    }
                    val storedPoints = batch.filter { result.storedUuids.contains(it.clientUuid) }
                    val rejectedPoints = batch.filter { result.rejectedUuids.containsKey(it.clientUuid) }
                    val applied: Boolean
                    try {
                        val retentionDays = policy.retention.rawDays
                        val now = Instant.now().toString()
                        // The server's clock is preferred. Without it, the uploadedAt time stamped
                        // before the request is used.
                        val acknowledgedAt = response.serverTimeMs?.let { Instant.ofEpochMilli(it).toString() }
                            ?: uploadedAt
                        // The stamp is passed in as well, and the returned flag says whether the
                        // dispositions were applied. If it is false, the method falls through to
                        // return false.
                        applied = TrackingStorageHelper.recordPointDispositions(
                            dbHelper, session, ArrayList(batch), result, retentionDays, acknowledgedAt, now, stamp
                        )
                    } catch (e: Exception) {
                        // Any exception while recording dispositions is handed to
                        // CommitFailureTask, and the flush reports failure.
                        runUnderReadLock(stamp, CommitFailureTask(this, session, e, policy, response, stamp, 0))
                        return false
                    }
                    if (applied) {
                        try {
                            runUnderReadLock(
                                stamp,
                                BatchUploadRecorder(
                                    this, session, policy, response, stamp, batchId, batch, storedPoints,
                                    rejectedPoints, result
                                )
                            )
                            // Once dispositions are applied, the flush reports success even if the
                            // recorder throws; that error is only stored as a storage error.
                            return true
                        } catch (e: Exception) {
                            runUnderReadLock(stamp) {
                                TrackingStorageHelper.recordStorageError(dbHelper, session.toKey(), "post_disposition_diagnostic_failed", e)
                            }
                            return true
                        }
                    }
                }
            }
            return false
        }
        // Nothing queued: occasionally ask the server whether today's attendance is still open
        val store = this.store
        // The check runs only for a session that has not ended, while the store is running and not
        // in a stopped status.
        if (!session.ended && store.isRunning() &&
            !CredentialStore.STOPPED_STATUSES.contains(store.stateLabel())
        ) {
            val elapsedRealtime = SystemClock.elapsedRealtime()
            if (elapsedRealtime - lastAttendanceCheckMs >= attendanceCheckIntervalMs) {
                // The clock is advanced before the request, so a failed or unsuccessful check
                // still waits the full ten minutes before the next try.
                lastAttendanceCheckMs = elapsedRealtime
                val response = postJson(this, session, "/attendance/today", null)
                if (response.isSuccess) {
                    val text = response.bodyText.trim()
                    var open: Boolean
                    // An empty or "null" body counts as no open attendance and stops the service.
                    if (text.isEmpty() || text == "null") {
                        open = false
                    } else {
                        // An unparseable body leaves open true, so the service keeps running.
                        // isNull is also true when checkOutTime is missing.
                        open = true
                        try {
                            // For example, {"checkOutTime":"…"} makes isNull false, so open
                            // becomes false and the service is stopped.
                            open = JSONObject(text).isNull("checkOutTime")
                        } catch (e: Exception) {
                        }
                    }
                    if (!open) {
                        stopTrackingService(session)
                    }
                }
            }
        }
        return true
    }

    /**
     * Builds a new planner on every call, from the owner's lifecycle state and callbacks bound to
     * this uploader and session. Nothing is cached between calls.
     */
    fun planStatus(session: NativeTrackingSession): LifecyclePlanner {
        val state = store.forOwner(session.storeNamespace).lifecycle
        return LifecyclePlanner(
            state,
            OwnerLookup(this, 0),
            CheckOutAction(session, this),
            OwnerCallback(session, this),
            DispatchingCallback(target = this, mode = 0),
            OwnerCallback(this, session),
            OwnerLookup(this, 1),
            OwnerLookup(this, 2),
            SharedCallback(27),
        )
    }

    override fun close() {
        dbHelper.close()
    }

    @Suppress("DEPRECATION")
    fun deviceInfo(): JSONObject {
        val debuggable = (appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        var info: PackageInfo? = null
        try {
            info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        } catch (e: Exception) {
        }
        val sdk = Build.VERSION.SDK_INT
        val build: Long? = if (sdk >= Build.VERSION_CODES.P) {
            info?.longVersionCode
        } else {
            info?.versionCode?.toLong()
        }
        // Builds a new object on every call, so callers can add their own fields to it.
        val json = JSONObject().put("installationId", store.identity().installationId())
        val versionName = info?.versionName
        if (versionName != null && !versionName.isBlank()) {
            json.put("appVersion", versionName)
        }
        if (build != null) {
            json.put("appBuild", build)
        }
        // The device strings are cut to 80, 80 and 160 characters.
        return json.put("androidSdk", sdk)
            .put("manufacturer", Build.MANUFACTURER.take(80))
            .put("model", Build.MODEL.take(80))
            .put("oemBuild", Build.FINGERPRINT.take(160))
            .put("releaseChannel", if (debuggable) "debug" else "production")
    }

    fun logEvent(session: NativeTrackingSession, eventType: String, severity: String, details: JSONObject) {
        val owner = session.toKey()
        // put returns the same object, so the caller's details object also gains the engine key.
        val payload = details.put("engine", "native_android_v1")
        TrackingDatabase.insertHealthEvent(dbHelper, owner, eventType, severity, payload, session.recordId)
    }

    /**
     * Only NET_CAPABILITY_INTERNET is checked, not VALIDATED, so a network that claims internet
     * access counts as online. It returns false when there is no active network or its
     * capabilities are unavailable.
     */
    fun hasInternet(): Boolean {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Returns false at once when no reason is stored. When one is stored, RequestGate decides
     * whether it still holds. If not, only uploadBlockedReason is removed, and only if the owner's
     * stamp is still current; uploadBlockedCredential stays in place.
     */
    fun isUploadBlocked(session: NativeTrackingSession): Boolean {
        val owner = session.toKey()
        if (TrackingStorageHelper.optNonBlankString(TrackingStorageHelper.readOwnerState(dbHelper, owner), "uploadBlockedReason") == null) {
            return false
        }
        if (RequestGate.isUploadBlocked(dbHelper, session)) {
            return true
        }
        // The stored block no longer applies, so clear it
        val stamp = TrackingStorageHelper.ownerStamp(dbHelper, session.toKey())
        runUnderReadLock(stamp) {
            TrackingStorageHelper.updateOwnerState(dbHelper, session.toKey()) { remove("uploadBlockedReason") }
        }
        return false
    }

    /**
     * Calls loadOwners, so it refreshes retryOwners and blockedOwners and can throw
     * TrackingCredentialsException.
     */
    fun hasPendingFor(owner: Credentials): Boolean {
        for (session in loadOwners()) {
            if (session.toKey() == owner &&
                store.forOwner(session.storeNamespace).lifecycle.pendingCheckout(owner) != null
            ) {
                return true
            }
        }
        return false
    }

    fun activeOwners(): List<Credentials> {
        // distinct() is needed because several sessions can map to the same owner key.
        return loadOwners().map { it.toKey() }.distinct()
    }

    fun loadOwners(): List<NativeTrackingSession> {
        return when (val result = store.loadSessions()) {
            is TrackingAvailable -> {
                // Both lists are replaced on every successful load; ensureCredentialsUsable reads
                // them.
                retryOwners = result.excluded
                blockedOwners = result.unavailableNamespaces
                result.sessions
            }
            is TrackingUnavailable -> throw TrackingCredentialsException(result.fault, result.cause)
        }
    }

    companion object {
        @JvmField
        val inFlight = AtomicBoolean(false)

        /**
         * Runs one upload pass over every loaded session and returns whether all of them uploaded,
         * plus a merged state per owner key. The owners set excludes keys from planner decisions,
         * and those keys get BLOCKED. skipFilter and filter control whether a session must be due
         * before it is uploaded.
         */
        fun planUploads(
            uploader: LocationUploader,
            owners: Set<String> = emptySet(),
            skipFilter: Boolean = false,
            filter: ((NativeTrackingSession) -> Boolean)? = null
        ): UploadPass {
            val sessions = uploader.loadOwners()
            // With no sessions, stale rows are still pruned (failures ignored), and the pass
            // reports not-all-stored with no states.
            if (sessions.isEmpty()) {
                runCatching { uploader.dbHelper.pruneStaleRows() }
                return UploadPass(false, emptyMap<String, LifecycleState>())
            }
            if (!uploader.hasInternet()) {
                runCatching { uploader.dbHelper.pruneStaleRows() }
                // Only the first session gets the offline event, yet every owner key is marked
                // RETRY.
                uploader.logEvent(sessions.first(), "network_offline", "warning", JSONObject())
                return UploadPass(false, sessions.associate { it.toKey().toStorageKey() to LifecycleState.RETRY })
            }
            val states = LinkedHashMap<String, LifecycleState>()
            var allStored = true
            for (session in sessions) {
                if (uploader.isUploadBlocked(session)) {
                    val ownerKey = session.toKey().toStorageKey()
                    states[ownerKey] = mergeState(states[ownerKey], LifecycleState.BLOCKED)
                    allStored = false
                    continue
                }
                val policy = TrackingPolicyStore.forCredential(uploader.appContext, session).currentPolicy.policy
                val stamp = TrackingStorageHelper.ownerStamp(uploader.dbHelper, session.toKey())
                val version = HealthUtils.getVersionCodeLong(uploader.appContext)
                // If the build is below the policy minimum or the retry time has not come, the
                // session skips to RETRY at the end of the loop.
                if (version >= policy.version.minBuild &&
                    RequestGate.nextRetryAtElapsedMs(uploader.dbHelper, session, policy, stamp) <= SystemClock.elapsedRealtime()
                ) {
                    // Unless forced, upload only once the running session's queue is due
                    val due = if (!skipFilter || (filter != null && !filter(session))) {
                        val service = PelneTecTrackingService.instance
                        // With no running service, a service for another owner, or a stopped
                        // status, the queue is due at once.
                        if (service == null || service.motionTracker == null) {
                            true
                        } else if (service.store.readCredentialOrNull("")?.toKey() != session.toKey()) {
                            true
                        } else if (CredentialStore.STOPPED_STATUSES.contains(service.store.stateLabel())) {
                            true
                        } else {
                            val pendingCount = uploader.dbHelper.countUnuploadedPoints(session.toKey())
                            val oldestPointAge =
                                uploader.dbHelper.oldestPendingAgeMs(session.toKey(), "kf_tracking_points")
                            val oldestEventAge =
                                uploader.dbHelper.oldestPendingAgeMs(session.toKey(), "kf_tracking_health_events")
                            val cadence = policy.upload
                            val motion = TrackingStorageHelper.queueSnapshot(uploader.dbHelper, session.toKey()).motionState
                            val interval = if (motion == MotionState.STATIONARY) {
                                cadence.stationaryFlushMs
                            } else {
                                cadence.movingFlushMs
                            }
                            val threshold = policy.upload.maxPendingPoints
                            // A health event older than five minutes (300000 ms) makes the queue
                            // due on its own. Otherwise there must be pending points, and either
                            // their count reaches maxPendingPoints or the oldest is older than the
                            // motion-dependent flush interval. For example, a threshold of 50, a
                            // 60000 ms interval and 10 points whose oldest is 70000 ms old give
                            // true.
                            if ((oldestEventAge ?: 0L) < 300_000L) {
                                pendingCount > 0 && (pendingCount >= threshold || (oldestPointAge ?: 0L) >= interval)
                            } else {
                                true
                            }
                        }
                    } else {
                        true
                    }
                    // add returns false if the key is already in activeSessions, so that owner is
                    // skipped and marked RETRY instead of uploading twice. The finally block
                    // releases the key even when the upload throws.
                    if (due && RequestGate.activeSessions.add(session.toKey().toStorageKey())) {
                        val uploaded = try {
                            uploader.logEvent(session, "network_online", "info", JSONObject())
                            // Because of &&, health events are sent only when the point flush
                            // returned true.
                            uploader.handleFlush(session) && uploader.uploadHealthEvents(session)
                        } finally {
                            RequestGate.releaseSession(session.toKey())
                        }
                        // The reload sees a block stored during this upload and also refreshes the
                        // owner lists. If the session is no longer present, the block check is
                        // skipped.
                        val refreshed = uploader.loadOwners().firstOrNull { it.toKey() == session.toKey() }
                        val candidate = if (refreshed != null && uploader.isUploadBlocked(refreshed)) {
                            LifecycleState.BLOCKED
                        } else if (!uploaded) {
                            LifecycleState.RETRY
                        } else if (!owners.contains(session.toKey().toStorageKey()) &&
                            !uploader.store.forOwner(session.storeNamespace).lifecycle.isSuspended(session.toKey())
                        ) {
                            uploader.planStatus(session).decide(session.toKey(), uploaded)
                        } else {
                            LifecycleState.BLOCKED
                        }
                        val ownerKey = session.toKey().toStorageKey()
                        states[ownerKey] = mergeState(states[ownerKey], candidate)
                        allStored = uploaded && allStored
                        continue
                    }
                }
                // Assigning directly gives the same result mergeState would, because RETRY always
                // wins.
                states[session.toKey().toStorageKey()] = LifecycleState.RETRY
                allStored = false
            }
            // Unlike the pruning at the early returns, a failure here propagates to the caller.
            uploader.dbHelper.pruneStaleRows()
            return UploadPass(allStored, states)
        }

        /**
         * Sends a request with no points attached, and with a stamp only if the caller supplies
         * one.
         */
        fun postJson(
            uploader: LocationUploader,
            session: NativeTrackingSession,
            path: String,
            body: JSONObject?,
            tracker: OwnerStamp? = null
        ): TrackingHttpResponse {
            return uploader.api.sendRequest(
                session,
                path,
                body,
                points = emptyList(),
                tracker = tracker
            )
        }

        /**
         * org.json's JSONObject.put throws for NaN or infinite doubles, so null, NaN and both
         * infinities are left out instead of failing the whole batch.
         */
        fun putIfFinite(obj: JSONObject, key: String, value: Double?) {
            if (value != null && !java.lang.Double.isNaN(value)) {
                if (value.isInfinite() != false) {
                    return
                }

                obj.put(key, value)
            }
        }

        // RETRY wins over everything; otherwise the higher-ranked state is kept
        private fun mergeState(existing: LifecycleState?, candidate: LifecycleState): LifecycleState {
            if (existing == null) {
                return candidate
            }
            if (existing == LifecycleState.RETRY || candidate == LifecycleState.RETRY) {
                return LifecycleState.RETRY
            }
            // Enum comparison follows declaration order, so of two non-RETRY states the one
            // declared later is kept.
            return if (existing > candidate) existing else candidate
        }
    }
}
