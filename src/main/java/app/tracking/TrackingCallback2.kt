/*
 * Packs eight callbacks into one function type. The kind code given at construction picks the
 * branch in invoke, and first, second and third hold that branch's captured values, which are cast
 * back to their real types only when it runs. A wrong kind or a mismatched capture therefore fails
 * with ClassCastException at call time, not at construction. The branches are a session match
 * test, a credential hash and epoch capture, location settings or permission resolution, dispatch
 * of activity transitions to the tracking service, three delegations, and a two-pass row mapper
 * that kind 7 and any unrecognized code reach.
 */
package app.tracking

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.camera.camera2.adapter.CoroutineAdaptersKt
import androidx.camera.core.CameraX
import androidx.camera.lifecycle.LifecycleCameraProviderImpl
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.ActivityTransitionResult
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import com.pelnetec.pelnetec_mobile.tracking.TrackingWakeReceiver
import io.flutter.plugin.common.MethodChannel

// One callback class for several captured bodies; kind selects which one runs.
internal class TrackingCallback2(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int,
) : (Any?) -> Any? {

    /**
     * Builds a kind 3 callback that holds source, context and intent as first, second and third.
     */
    constructor(source: TriggerType, receiver: TrackingWakeReceiver, context: Context, intent: Intent) :
        this(source, context, intent, 3)

    /**
     * Builds a kind 7 callback. The arguments are reordered so that first is query, second is dao
     * and third is sql, which is the order the else branch casts them in.
     */
    constructor(sql: String, query: l4.c_2, dao: r2.g_2) : this(query, dao, sql, 7)

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            // Match test for a candidate session. It returns true only when the candidate's key
            // equals the captured session's key and the key the service derives from its currently
            // stored credential still equals stateKey, so a credential change after capture makes
            // every candidate fail.
            0 -> {
                val session = first as NativeTrackingSession
                val service = second as PelneTecTrackingService
                val stateKey = third as String?
                val candidate = p1 as NativeTrackingSession
                return candidate.toKey() == session.toKey() &&
                    service.sessionKey(service.store.readCredentialOrNull("")) == stateKey
            }
            // Writes the candidate's token hash and the credential store's current epoch into the
            // caller's refs, so the caller reads both values after this returns; the return value
            // itself is only Unit.
            1 -> {
                val credentialRevisionRef = first as kotlin.jvm.internal.Ref.ObjectRef<Any?>
                val epochRef = second as kotlin.jvm.internal.Ref.LongRef
                val coordinator = third as TrackingBridge
                val candidate = p1 as NativeTrackingSession
                credentialRevisionRef.element = NativeCredentials.hashTokenCacheEntry(candidate.accessToken, candidate.refreshToken)
                epochRef.element = coordinator.credentialStore.epoch
                return Unit
            }
            // Resolves a not-ready location state through the UI, one attempt at a time.
            // resolutionInProgress is set before anything is launched. While it is true, or when
            // the state is already ready, the state goes to onResult unchanged.
            2 -> {
                val resolver = first as LocationSettingsResolver
                @Suppress("UNCHECKED_CAST")
                val onResult = second as (LocationReadiness?) -> Unit
                val requirement = third as String
                val state = p1 as LocationReadiness
                if (!state.ready && !resolver.resolutionInProgress) {
                    // The activity is held weakly. If it has been collected or is finishing or
                    // destroyed, the status becomes activity_unavailable and nothing is launched.
                    val activity: Activity? = resolver.activityRef.get()
                    if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                        try {
                            resolver.resolutionInProgress = true
                            // Requirements other than preciseLocation and locationWhileUsing open
                            // the system location settings with request code 9140, through
                            // settingsOpener when one is set.
                            if (requirement != "preciseLocation" && requirement != "locationWhileUsing") {
                                val opener = resolver.settingsOpener
                                if (opener != null) {
                                    opener.invoke(activity, 9140)
                                } else {
                                    activity.startActivityForResult(Intent("android.settings.LOCATION_SOURCE_SETTINGS"), 9140)
                                }
                            } else {
                                // precise_requested records that the permission prompt has already
                                // been shown once. Example: on the first call the flag is false,
                                // so it is saved as true and the fine and coarse prompt opens with
                                // code 9141. On a later call the flag is true; if Android then
                                // reports that no rationale should be shown, as it does after the
                                // user chose not to be asked again, the app details screen opens
                                // with code 9140 instead.
                                val preferences = resolver.context.getSharedPreferences("kf_capture_settings", Context.MODE_PRIVATE)
                                if (preferences.getBoolean("precise_requested", false) &&
                                    !ActivityCompat.shouldShowRequestPermissionRationale(
                                        activity,
                                        "android.permission.ACCESS_FINE_LOCATION",
                                    )
                                ) {
                                    activity.startActivityForResult(
                                        Intent(
                                            "android.settings.APPLICATION_DETAILS_SETTINGS",
                                            Uri.parse("package:" + activity.packageName),
                                        ),
                                        9140,
                                    )
                                } else {
                                    preferences.edit().putBoolean("precise_requested", true).apply()
                                    ActivityCompat.requestPermissions(
                                        activity,
                                        arrayOf(
                                            "android.permission.ACCESS_FINE_LOCATION",
                                            "android.permission.ACCESS_COARSE_LOCATION",
                                        ),
                                        9141,
                                    )
                                }
                            }
                            // Launching a screen does not prove the user changed anything, so the
                            // status says unverified and resolvable and pending are cleared.
                            // resolutionInProgress stays true on this path, so later not-ready
                            // states pass through unchanged while it remains set.
                            resolver.lastState = state.copy(resolvable = false, pending = false, status = "settings_opened_unverified")
                        } catch (e: Exception) {
                            // A failed launch clears the flag so that a later call can try again,
                            // and the status becomes resolution_unavailable.
                            resolver.resolutionInProgress = false
                            resolver.lastState = state.copy(resolvable = false, pending = false, status = "resolution_unavailable")
                        }
                        // Every path through this branch calls onResult exactly once, passing
                        // lastState after any update or the untouched state.
                        onResult(resolver.lastState)
                    } else {
                        resolver.lastState = state.copy(resolvable = false, pending = false, status = "activity_unavailable")
                        onResult(resolver.lastState)
                    }
                } else {
                    onResult(state)
                }
                return Unit
            }
            // Acts only on activity-transition broadcasts whose source is PENDING_INTENT_ACTIVITY;
            // any other source returns Unit with no effect.
            3 -> {
                val source = first as TriggerType
                val context = second as Context
                val intent = third as Intent
                val admission = p1 as LeaseHandle
                if (source == TriggerType.PENDING_INTENT_ACTIVITY) {
                    // Events are dropped unless the motionStateMachine policy flag is on, the
                    // lease is not stopped and its deadline has not passed on the elapsed-time
                    // clock, which keeps counting through deep sleep. Example: with a deadline of
                    // 50000 ms, an elapsedRealtime of 50000 fails the strict less-than test, so
                    // nothing is submitted.
                    if (DeviceState.isPolicyFlagEnabled(context, "motionStateMachine") && !admission.stopped.get() &&
                        SystemClock.elapsedRealtime() < admission.deadlineElapsedMs && ActivityTransitionResult.hasResult(intent)
                    ) {
                        val result = ActivityTransitionResult.extractResult(intent)
                        if (result != null) {
                            for (event in result.transitionEvents) {
                                val activityType = event.activityType
                                val transitionType = event.transitionType
                                // The service instance and its sessionGeneration are read again
                                // for each event, so each task carries the generation that is
                                // current when it is submitted. When no instance exists, the event
                                // is skipped without any log.
                                val service = PelneTecTrackingService.instance
                                if (service != null) {
                                    val generation = service.sessionGeneration
                                    service.submit(TransitionEventTask(admission, generation, service, activityType, transitionType))
                                }
                            }
                        }
                    }
                }
                return Unit
            }
            // Calls b on the plugin's f with the target and replies success(null) only after that
            // call returns. A null f throws NullPointerException before any reply is sent.
            4 -> {
                val plugin = first as L4.d_2
                val target = second as N4.d_2
                val result = third as MethodChannel.Result
                plugin.f!!.b(target)
                result.success(null)
                return Unit
            }
            // Passes the three captures and the throwable to a static helper and returns whatever
            // it returns.
            5 -> {
                @Suppress("UNCHECKED_CAST")
                return CoroutineAdaptersKt.e(
                    first as p6.F_2,
                    second as p6.q_2,
                    third as (Throwable?) -> Unit,
                    p1 as Throwable?,
                )
            }
            // Same pattern as kind 5, with the Void argument passed straight through.
            6 -> return LifecycleCameraProviderImpl.d(
                first as LifecycleCameraProviderImpl,
                second as CameraX,
                third as Context,
                p1 as Void?,
            )
            else -> {
                // Runs sql on the given connection and maps each result row to an r2.q_2 object.
                // The statement is closed in finally whether the mapping succeeds or throws.
                val sql = third as String
                val query = first as l4.c_2
                val dao = second as r2.g_2
                val connection = p1 as Q1.a_2
                val statement = connection.X(sql)
                try {
                    (query.k as G1.s).invoke(statement)
                    // An index of -1 marks a column that is absent from the result. For the seven
                    // required columns (id, state, output, backoff_policy, required_network_type,
                    // required_network_request and content_uri_triggers) the row loop then throws
                    // IllegalStateException; every other column defaults to 0, 0L or false.
                    val idIndex = m0.f_2.z(statement, "id")
                    val stateIndex = m0.f_2.m(statement, "state")
                    val outputIndex = m0.f_2.m(statement, "output")
                    val initialDelayIndex = m0.f_2.m(statement, "initial_delay")
                    val intervalDurationIndex = m0.f_2.m(statement, "interval_duration")
                    val flexDurationIndex = m0.f_2.m(statement, "flex_duration")
                    val runAttemptCountIndex = m0.f_2.m(statement, "run_attempt_count")
                    val backoffPolicyIndex = m0.f_2.m(statement, "backoff_policy")
                    val backoffDelayDurationIndex = m0.f_2.m(statement, "backoff_delay_duration")
                    val lastEnqueueTimeIndex = m0.f_2.m(statement, "last_enqueue_time")
                    val periodCountIndex = m0.f_2.m(statement, "period_count")
                    val generationIndex = m0.f_2.m(statement, "generation")
                    val nextScheduleTimeOverrideIndex = m0.f_2.m(statement, "next_schedule_time_override")
                    val stopReasonIndex = m0.f_2.m(statement, "stop_reason")
                    val requiredNetworkTypeIndex = m0.f_2.m(statement, "required_network_type")
                    val requiredNetworkRequestIndex = m0.f_2.m(statement, "required_network_request")
                    val requiresChargingIndex = m0.f_2.m(statement, "requires_charging")
                    val requiresDeviceIdleIndex = m0.f_2.m(statement, "requires_device_idle")
                    val requiresBatteryNotLowIndex = m0.f_2.m(statement, "requires_battery_not_low")
                    val requiresStorageNotLowIndex = m0.f_2.m(statement, "requires_storage_not_low")
                    val triggerContentUpdateDelayIndex = m0.f_2.m(statement, "trigger_content_update_delay")
                    val triggerMaxContentDelayIndex = m0.f_2.m(statement, "trigger_max_content_delay")
                    val contentUriTriggersIndex = m0.f_2.m(statement, "content_uri_triggers")
                    // First pass: each distinct id becomes a key with an empty list in both maps,
                    // so repeated ids share one entry.
                    val tagsById = x.e_2<String, ArrayList<String>>(0)
                    val progressById = x.e_2<String, ArrayList<String>>(0)
                    while (statement.T()) {
                        val tagKey = statement.G(idIndex)
                        if (!tagsById.containsKey(tagKey)) {
                            tagsById.put(tagKey, ArrayList())
                        }
                        val progressKey = statement.G(idIndex)
                        if (!progressById.containsKey(progressKey)) {
                            progressById.put(progressKey, ArrayList())
                        }
                    }
                    // Rewinds the statement so that the second pass reads the same rows again.
                    statement.reset()
                    // Both maps go to the dao together with the connection between the two passes,
                    // and the second pass reads its lists from them afterwards.
                    dao.b(connection, tagsById)
                    dao.a(connection, progressById)
                    val list = ArrayList<r2.q_2>()
                    // Second pass: builds one object per row, in row order. The required-column
                    // checks run inside this loop, so an empty result returns an empty list even
                    // when a required column is missing.
                    while (statement.T()) {
                        if (idIndex == -1) {
                            throw IllegalStateException("Missing value for a NON-NULL column 'id', found NULL value instead.")
                        }
                        val id = statement.G(idIndex)
                        if (stateIndex == -1) {
                            throw IllegalStateException("Missing value for a NON-NULL column 'state', found NULL value instead.")
                        }
                        val state = r2.B_2.l(statement.getLong(stateIndex).toInt())
                        if (outputIndex == -1) {
                            throw IllegalStateException("Missing value for a NON-NULL column 'output', found NULL value instead.")
                        }
                        val blob = statement.getBlob(outputIndex)
                        val output = app.tracking.storage.TrackingStorageHelper.dataFromByteArray(blob)
                        // Optional numeric columns fall back to 0L or 0 when they are absent.
                        // Integer fields are read as Long and narrowed with toInt, which keeps
                        // only the low 32 bits.
                        val initialDelay = if (initialDelayIndex == -1) 0L else statement.getLong(initialDelayIndex)
                        val intervalDuration = if (intervalDurationIndex == -1) 0L else statement.getLong(intervalDurationIndex)
                        val flexDuration = if (flexDurationIndex == -1) 0L else statement.getLong(flexDurationIndex)
                        val runAttemptCount = if (runAttemptCountIndex == -1) 0 else statement.getLong(runAttemptCountIndex).toInt()
                        if (backoffPolicyIndex == -1) {
                            throw IllegalStateException("Missing value for a NON-NULL column 'backoff_policy', found NULL value instead.")
                        }
                        val backoffPolicy = r2.B_2.i(statement.getLong(backoffPolicyIndex).toInt())
                        val backoffDelayDuration = if (backoffDelayDurationIndex == -1) 0L else statement.getLong(backoffDelayDurationIndex)
                        val lastEnqueueTime = if (lastEnqueueTimeIndex == -1) 0L else statement.getLong(lastEnqueueTimeIndex)
                        val periodCount = if (periodCountIndex == -1) 0 else statement.getLong(periodCountIndex).toInt()
                        val generation = if (generationIndex == -1) 0 else statement.getLong(generationIndex).toInt()
                        val nextScheduleTimeOverride =
                            if (nextScheduleTimeOverrideIndex == -1) 0L else statement.getLong(nextScheduleTimeOverrideIndex)
                        val stopReason = if (stopReasonIndex == -1) 0 else statement.getLong(stopReasonIndex).toInt()
                        if (requiredNetworkTypeIndex == -1) {
                            throw IllegalStateException("Missing value for a NON-NULL column 'required_network_type', found NULL value instead.")
                        }
                        val networkType = r2.B_2.j(statement.getLong(requiredNetworkTypeIndex).toInt())
                        if (requiredNetworkRequestIndex == -1) {
                            throw IllegalStateException("Missing value for a NON-NULL column 'required_network_request', found NULL value instead.")
                        }
                        val networkRequest = r2.B_2.q(statement.getBlob(requiredNetworkRequestIndex))
                        // Flags are stored as integers and any nonzero value reads as true; for
                        // example, 2 gives true and 0 gives false.
                        val requiresCharging =
                            if (requiresChargingIndex == -1) false else statement.getLong(requiresChargingIndex).toInt() != 0
                        val requiresDeviceIdle =
                            if (requiresDeviceIdleIndex == -1) false else statement.getLong(requiresDeviceIdleIndex).toInt() != 0
                        val requiresBatteryNotLow =
                            if (requiresBatteryNotLowIndex == -1) false else statement.getLong(requiresBatteryNotLowIndex).toInt() != 0
                        val requiresStorageNotLow =
                            if (requiresStorageNotLowIndex == -1) false else statement.getLong(requiresStorageNotLowIndex).toInt() != 0
                        val triggerContentUpdateDelay =
                            if (triggerContentUpdateDelayIndex == -1) 0L else statement.getLong(triggerContentUpdateDelayIndex)
                        val triggerMaxContentDelay =
                            if (triggerMaxContentDelayIndex == -1) 0L else statement.getLong(triggerMaxContentDelayIndex)
                        if (contentUriTriggersIndex == -1) {
                            throw IllegalStateException("Missing value for a NON-NULL column 'content_uri_triggers', found NULL value instead.")
                        }
                        val contentUriTriggers = r2.B_2.a(statement.getBlob(contentUriTriggersIndex))
                        // Groups the network, device-state and content-trigger columns into one
                        // constraints object that is passed to the row object as a single value.
                        val constraints = j2.e_2(
                            networkRequest,
                            networkType,
                            requiresCharging,
                            requiresDeviceIdle,
                            requiresBatteryNotLow,
                            requiresStorageNotLow,
                            triggerContentUpdateDelay,
                            triggerMaxContentDelay,
                            contentUriTriggers,
                        )
                        // Tags and progress are looked up by the row's id, which the first pass
                        // registered, so rows that share an id receive the same list instances.
                        val tags: List<String> = tagsById.getValue(statement.G(idIndex))
                        val progress: List<String> = progressById.getValue(statement.G(idIndex))
                        list.add(
                            r2.q_2(
                                id, state, output, initialDelay, intervalDuration, flexDuration, constraints,
                                runAttemptCount, backoffPolicy, backoffDelayDuration, lastEnqueueTime, periodCount,
                                generation, nextScheduleTimeOverride, stopReason, tags, progress,
                            ),
                        )
                    }
                    // The list is returned, and the finally block still closes the statement
                    // before control leaves the method.
                    return list
                } finally {
                    statement.close()
                }
            }
        }
    }

}
