package app.tracking

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import app.tracking.storage.TrackingStorageHelper
import app.policy.TrackingDatabases
import com.pelnetec.pelnetec_mobile.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

/**
 * Bridges Flutter method-channel calls to native tracking storage, credentials, report sharing and
 * device checks. Most handlers answer through the MethodChannel.Result they receive, either
 * directly or by passing it to a worker thread or main-thread task that replies later.
 */
internal class TrackingBridge(val activity: MainActivity) {

    companion object {
        /**
         * Retry delay in milliseconds that updateCredentials sends back with every
         * RefreshException failure, whether or not that failure is marked retryable.
         */
        private const val RESUME_RETRY_AFTER_MS = 30_000

        /**
         * Held in the companion object, so every TrackingBridge instance in the process shares
         * this one map.
         */
        @JvmField
        val sessionCache = ConcurrentHashMap<String, Any>()

        /**
         * One process-wide reentrant lock, shared by all bridge instances in the same way as
         * sessionCache.
         */
        @JvmField
        val lock = ReentrantLock()

        // Serializes a policy snapshot and adds the pause reason derived from its policy.
        @JvmStatic
        fun toJsonWithPauseReason(bridge: TrackingBridge, snapshot: NativePolicySnapshot): LinkedHashMap<String, Any?> {
            // The put below changes this JSON object. A null pause reason is stored as
            // JSONObject.NULL, so the key is still present in the map with an explicit null
            // instead of being left out.
            val json = snapshot.toJson()
            val policy = snapshot.policy
            val pauseReason = policy.blockReason(TrackingDatabases.pauseContext(bridge.appContext))
            return TrackingStorageHelper.toMap(json.put("pauseReason", pauseReason ?: JSONObject.NULL))
        }

        /**
         * Returns true only when both expected ids are present, are non-blank strings and equal
         * the session's ids. Missing args, values that are not strings, or blank values all give
         * false. For example, expectedTenantId "t1" with expectedEmployeeId "" is refused even if
         * the session belongs to t1.
         */
        @JvmStatic
        fun matchesExpectedOwner(
            args: Map<*, *>?,
            session: NativeTrackingSession,
        ): Boolean {
            val expectedTenantId = args?.get("expectedTenantId") as? String
            val expectedEmployeeId = args?.get("expectedEmployeeId") as? String
            return !expectedTenantId.isNullOrBlank() &&
                !expectedEmployeeId.isNullOrBlank() &&
                session.tenantId == expectedTenantId &&
                session.employeeId == expectedEmployeeId
        }

        /**
         * Unwraps one level of ExecutionException so the map names the task's own failure. The log
         * call sits inside runCatching, so a logging failure cannot stop the map from being built.
         * "fault" is null unless that cause is a TrackingStoreUnavailableException.
         */
        @JvmStatic
        fun confirmationFailureMap(stage: String, error: Exception): Map<String, String?> {
            val cause = (error as? ExecutionException)?.cause ?: error
            runCatching { Log.e("TrackingStorage", "checkout_confirmation_failed: $stage", error) }
            return mapOf(
                "stage" to stage,
                "exception" to cause.javaClass.simpleName,
                "fault" to (cause as? TrackingStoreUnavailableException)?.fault?.name,
            )
        }

        /**
         * The fault name is lowercased with Locale.ROOT, so it does not depend on the device
         * locale. The cause chain is walked outermost first, and at most four class names are
         * kept, joined by "<". For example, an ExecutionException wrapping an
         * IllegalStateException gives "ExecutionException<IllegalStateException".
         */
        @JvmStatic
        fun errorDetails(error: Exception): Map<String, String> = mapOf(
            "fault" to KeystoreFaultClassifier.classify(error).name.lowercase(Locale.ROOT),
            "cause" to generateSequence<Throwable>(error) { it.cause }
                .take(8)
                .take(4)
                .joinToString("<") { it.javaClass.simpleName },
        )

        /**
         * Arguments are checked before operation runs. The key must be a non-blank string. A value
         * is required only when requireValue is set, and a value that is not a string counts as
         * missing. Whatever operation returns is sent as success. Any Exception it throws becomes
         * "store_unavailable", with errorDetails attached.
         */
        @JvmStatic
        fun handleSecureStoreCall(
            call: MethodCall,
            result: MethodChannel.Result,
            requireValue: Boolean,
            operation: (String, String?) -> Any?,
        ) {
            val args = call.arguments as? Map<*, *>
            val key = args?.get("key") as? String
            val value = args?.get("value") as? String
            // Example: with requireValue false, key "a" and no value, operation("a", null) runs;
            // with requireValue true, the same call is rejected as invalid_args.
            if (key.isNullOrBlank() || (requireValue && value == null)) {
                result.error(
                    "invalid_args",
                    if (requireValue) "${call.method} requires a key and a value." else "${call.method} requires a key.",
                    null,
                )
                return
            }
            try {
                result.success(operation(key, value))
            } catch (error: Exception) {
                result.error("store_unavailable", "The secure store is unavailable.", errorDetails(error))
            }
        }

        @JvmStatic
        fun replySessionState(
            result: MethodChannel.Result,
            sessionInstalled: Boolean,
            credentialRevision: Any?,
            activeSessionState: Map<String, Any?>,
        ) {
            // The two added keys are on the right of +, so they replace any keys of the same name
            // in activeSessionState.
            result.success(
                activeSessionState + mapOf(
                    "sessionInstalled" to sessionInstalled,
                    "credentialRevision" to credentialRevision,
                )
            )
        }

        @JvmStatic
        fun replyCredentialRevision(
            result: MethodChannel.Result,
            accessToken: String,
            refreshToken: String,
            activeSessionState: Map<String, Any?>,
        ) {
            // This is the same token-pair hash that createSessionFromArgs returns when the stored
            // credential already matches the offer.
            val credentialRevision = NativeCredentials.hashTokenCacheEntry(accessToken, refreshToken)
            result.success(activeSessionState + ("credentialRevision" to credentialRevision))
        }
    }

    /**
     * The application context is used rather than the activity, so the stores built below hold the
     * application context.
     */
    val appContext: Context = activity.applicationContext

    val trackingStorage = TrackingDatabase(appContext, SecurePrefsProvider(appContext, 0))

    val credentialStore = TrackingCoordinator.getInstance(appContext)

    @JvmField
    val sessionStore = credentialStore.sessionStore

    val reporter = SecurePrefsProvider(appContext, 1)
    /**
     * Posts to the main looper. postConfirmationResult, postReportDelivery and shareReport each
     * have their own fallback when posting fails.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    val pendingUpdates = ConcurrentHashMap.newKeySet<Any?>()

    /**
     * Maps a caller-supplied operationId to the handle of a policy refresh in progress. This class
     * removes an entry only when the refresh thread fails to start.
     */
    @JvmField
    val operationsById = ConcurrentHashMap<String, OperationHandle>()

    /**
     * The checks run in order, each throwing its own RefreshFailure. First, all four strings must
     * be non-blank. Then the access token must decode to a JWT payload, the payload must carry an
     * employee id, the token must match the identity, and apiBaseUrl must pass sanitizing. An
     * identical stored credential returns the local hash with no TrackingClient call. Otherwise
     * TrackingClient resolves the revision.
     */
    fun createSessionFromArgs(args: Map<String, Any?>): String {
        val accessToken = args["accessToken"] as? String
        val refreshToken = args["refreshToken"] as? String
        val tenantId = args["tenantId"] as? String
        val employeeId = args["employeeId"] as? String
        if (accessToken.isNullOrBlank() || refreshToken.isNullOrBlank() ||
            tenantId.isNullOrBlank() || employeeId.isNullOrBlank()
        ) throw RefreshException(RefreshFailure.OFFER_REJECTED)
        val payload = NativeCredentials.decodeJwtPayload(accessToken) ?: throw RefreshException(RefreshFailure.OPAQUE)
        // employeeId is read only when employee_id is missing. The value found is not kept; it
        // only has to be non-blank.
        payload.optString("employee_id", payload.optString("employeeId"))
            .takeIf(String::isNotBlank)
            ?: throw RefreshException(RefreshFailure.OWNER_MISMATCH)
        // Comparing with != true rejects a null result as well as false.
        if (NativeCredentials.tokenMatchesIdentity(accessToken, tenantId, employeeId) != true) throw RefreshException(RefreshFailure.OWNER_MISMATCH)
        val apiBaseUrl = UrlSanitizer.sanitizeUrl(appContext, args["apiBaseUrl"] as? String) ?: throw RefreshException(RefreshFailure.UNTRUSTED_ORIGIN)
        val existing = sessionStore.readCredentialOrNull("")
        if (existing != null && existing.tenantId == tenantId && existing.employeeId == employeeId && existing.accessToken == accessToken && existing.refreshToken == refreshToken) return NativeCredentials.hashTokenCacheEntry(accessToken, refreshToken)
        return TrackingClient(appContext).resolveCredentialRevision(apiBaseUrl, tenantId, employeeId, accessToken, refreshToken, null)
    }

    /**
     * CheckoutConfirmTask receives the replied flag along with the result and payload. If posting
     * throws or returns false, the task runs on the calling thread instead, so a reply is still
     * attempted. Here confirmationFailureMap is called only for its log line.
     */
    fun postConfirmationResult(
        result: MethodChannel.Result,
        replied: AtomicBoolean,
        confirmed: Boolean,
        lifecycleState: String?,
        faults: List<Any?>,
    ) {
        val payload = mapOf(
            "confirmed" to confirmed,
            "lifecycleState" to lifecycleState,
            "faults" to faults,
        )
        val reply = CheckoutConfirmTask(replied, confirmed, faults, result, payload, this)
        val posted = try {
            mainHandler.post(reply)
        } catch (error: Exception) {
            confirmationFailureMap("result_post", error)
            false
        }
        if (!posted) {
            reply.run()
        }
    }

    /**
     * The callback is released once on either path: in the task's finally after action runs, or in
     * the finally of the error branch. If posting throws or returns false, action never runs and
     * the caller gets "measurement_unavailable".
     */
    fun postReportDelivery(result: MethodChannel.Result, callback: MeasurementCallback?, action: () -> Unit) {
        val task = Runnable {
            try {
                action()
            } finally {
                callback?.release()
            }
        }
        var posted = false
        try {
            posted = mainHandler.post(task)
        } catch (error: Exception) {
            // Falls through to the error reply below.
        }
        if (!posted) {
            try {
                result.error("measurement_unavailable", "Native report delivery is unavailable.", null)
            } finally {
                callback?.release()
            }
        }
    }

    /**
     * The work runs on the daemon thread "kf-measurement". MeasurementRunnable holds the result
     * and replies itself. This method replies only on an ownership failure or when the thread
     * cannot start.
     */
    fun handleMeasurement(call: MethodCall, result: MethodChannel.Result, includeHistory: Boolean) {
        val args = call.arguments as? Map<String, Any?>
        // Only a caller that owns the installed session may measure it.
        val session = sessionStore.readCredentialOrNull("")
        if (session == null || !matchesExpectedOwner(args, session)) {
            result.error("measurement_owner_unavailable", "An owned tracking session is required.", null)
            return
        }
        try {
            NativeCredentials.startDaemonThread("kf-measurement", MeasurementRunnable(this, includeHistory, args, session, result, 0))
        } catch (error: Exception) {
            result.error("measurement_unavailable", "Native measurement work could not start.", null)
        }
    }

    /**
     * Arguments override stored credentials field by field. Without both a tenant and a URL, the
     * reply is a default policy with no pause reason. When refresh is false, or when no employee
     * id or token can be found, the reply is the stored snapshot. Otherwise a PolicyChannelTask on
     * a new thread owns the reply.
     */
    fun handleTrackingPolicy(
        call: MethodCall,
        result: MethodChannel.Result,
        refresh: Boolean,
    ) {
        val arguments = call.arguments as? Map<String, Any?>
        val activeCredentials = sessionStore.readCredentialOrNull("")
        val tenantId = (arguments?.get("tenantId") as? String)
            ?: activeCredentials?.tenantId
        // If the sanitizer rejects the argument URL, the stored credential's apiBaseUrl is used
        // instead.
        val apiBaseUrl = UrlSanitizer.sanitizeUrl(appContext, arguments?.get("apiBaseUrl") as? String)
            ?: activeCredentials?.apiBaseUrl
        if (tenantId.isNullOrBlank() || apiBaseUrl.isNullOrBlank()) {
            val disabled = NativePolicySnapshot(policy = NativeTrackingPolicy())
            result.success(TrackingStorageHelper.toMap(disabled.toJson()))
            return
        }
        val trackingState = TrackingDatabases.getDatabaseForSession(appContext, apiBaseUrl, tenantId)
        // The last session is recorded before the refresh branch, so it is set on both
        // paths.
        TrackingDatabase.lastSession = apiBaseUrl to tenantId
        if (!refresh) {
            result.success(toJsonWithPauseReason(this, trackingState.currentPolicy))
            return
        }
        val apiEmployeeId = arguments?.get("employeeId") as? String ?: activeCredentials?.employeeId
        val apiAccessToken = arguments?.get("accessToken") as? String ?: activeCredentials?.accessToken
        val employeeId = apiEmployeeId
        val accessToken = apiAccessToken
        if (employeeId.isNullOrBlank() || accessToken.isNullOrBlank()) {
            result.success(toJsonWithPauseReason(this, trackingState.currentPolicy))
            return
        }
        val operationId = arguments?.get("operationId") as? String
        val operation = OperationHandle(trackingState)
        // The handle is registered before the thread starts, so it can be found for the whole run.
        // A call with no operationId is not registered.
        if (operationId != null) operationsById[operationId] = operation
        try {
            Thread(
                PolicyChannelTask(
                    trackingState,
                    tenantId,
                    employeeId,
                    apiBaseUrl,
                    accessToken,
                    arguments,
                    operationId,
                    operation,
                    result,
                    this,
                )
            ).start()
        } catch (error: Exception) {
            // The two-argument remove deletes the entry only while it still maps to this handle,
            // so a newer operation that reused the id stays in place.
            if (operationId != null) operationsById.remove(operationId, operation)
            // A thread that fails to start is still answered with success, using the stored
            // snapshot marked with the fetch outcome "policy_channel_failure".
            result.success(
                toJsonWithPauseReason(
                    this,
                    trackingState.currentPolicy.copy(policyFetchOutcome = "policy_channel_failure"),
                )
            )
        }
    }

    /**
     * If the daemon thread cannot start, the failure is logged. The callback is released in a
     * finally, so it is released even if logging throws.
     */
    fun runShareRefusal(file: File, owner: Credentials, callback: MeasurementCallback) {
        try {
            NativeCredentials.startDaemonThread("kf-share-refusal") { TrackingTask(this, owner, callback, file, 4).invoke() }
        } catch (error: Exception) {
            try {
                Log.e("TrackingStorage", "measurement_share_refusal_thread_failed", error)
            } finally {
                callback.release()
            }
        }
    }

    fun reportSurvivalState(session: NativeTrackingSession, reason: String, listener: SurvivalListener) {
        // Passes the session's ownerKey and attendanceRecordId, with the reason, to DeviceState
        // along with this bridge's trackingStorage.
        DeviceState.reportSessionState(appContext, trackingStorage, session.ownerKey, session.attendanceRecordId, reason, listener)
    }

    fun updateCredentials(expectedCredentials: Credentials, accessToken: String, refreshToken: String, args: Map<String, Any?>): Map<String, Any?> {
        // refreshPredecessors wins whenever it is a list, and only its string elements are kept.
        // For example, ["a", 3] becomes ["a"]. If it is not a list, a single refreshPredecessor
        // "b" gives ["b"]. With neither, the list is empty.
        val expectedPredecessorRevisions =
            (args["refreshPredecessors"] as? List<*>)?.filterIsInstance<String>()
                ?: listOfNotNull(args["refreshPredecessor"] as? String)
        val updated = try {
            with(credentialStore) {
                // Only a Boolean true counts. A string such as "true" leaves commitAuthoritySetup
                // false.
                val commitAuthoritySetup = args["authenticatedLogin"] == true
                adoptRefreshedTokens(expectedCredentials, accessToken, refreshToken, commitAuthoritySetup, expectedPredecessorRevisions)
            }
        } catch (error: CredentialChangedException) {
            return mapOf("updated" to false, "reason" to "credential_changed", "retryable" to false)
        } catch (error: Exception) {
            val refreshError = error as? RefreshException ?: error.cause as? RefreshException
            return if (refreshError != null) {
                val failure = refreshError.failure
                mapOf("updated" to false, "reason" to failure.reason, "retryable" to failure.retryable, "retryAfterMs" to RESUME_RETRY_AFTER_MS)
            } else if (error is CredentialUnavailableException || error.cause is CredentialUnavailableException) {
                mapOf("updated" to false, "reason" to "no_native_credential", "retryable" to false)
            } else if (error is EvidenceBudgetFullException || error.cause is EvidenceBudgetFullException) {
                mapOf("updated" to false, "reason" to "store_capacity_exhausted", "retryable" to false)
            } else if (error.cause is CredentialChangedException) {
                mapOf("updated" to false, "reason" to "credential_changed", "retryable" to false)
            } else {
                mapOf("updated" to false, "reason" to "store_unavailable", "retryable" to true, "retryAfterMs" to sessionStore.health().lastFailureAt())
            }
        }
        // A false result while the store reports a fault is answered as "store_unavailable"
        // instead of "owner_mismatch".
        if (!updated && sessionStore.currentFault() != FaultKind.NONE) {
            return mapOf("updated" to false, "reason" to "store_unavailable", "retryable" to true, "retryAfterMs" to sessionStore.health().lastFailureAt())
        }
        // On success, "reason" is null. A false result with a healthy store means the expected
        // owner did not match.
        return mapOf("updated" to updated, "reason" to if (updated) null else "owner_mismatch")
    }

    fun shareReport(file: File, title: String, report: Active, callback: MeasurementCallback, result: MethodChannel.Result) {
        // The authority is the package name plus ".fileprovider". The read grant flag is set on
        // both the send intent and the chooser, so the chosen app can open the file.
        val uriForFile: Uri = FileProvider.getUriForFile(appContext, appContext.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType("application/json")
            .putExtra(Intent.EXTRA_STREAM, uriForFile)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (title.isNotBlank()) {
            intent.putExtra(Intent.EXTRA_TITLE, title)
        }
        // A blank title is used neither as EXTRA_TITLE nor as the chooser title; the chooser gets
        // null instead.
        val chooser = Intent.createChooser(intent, if (title.isNotBlank()) title else null)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val task = ShareRunnable(this, report, result, file, callback, activity, chooser, 0)
        var posted = false
        try {
            posted = mainHandler.post(task)
        } catch (error: Exception) {
            // Falls through to the error reply below.
        }
        // This is the same fallback as postReportDelivery. ShareRunnable never runs, the caller
        // gets "measurement_unavailable", and the callback is still released.
        if (!posted) {
            try {
                result.error("measurement_unavailable", "Native report delivery is unavailable.", null)
            } finally {
                callback.release()
            }
        }
    }

    fun collectDeviceState(): Map<String, Any?> {
        val batteryState = DeviceState.checkBatteryExemption(appContext)
        val autostartState = DeviceState.checkAutostart(appContext)
        // The manufacturer is lowercased with Locale.ROOT before the miuiBrands lookup. Only the
        // ids of the autostart targets are sent, not the target objects.
        return mapOf(
            "batteryExemptionState" to batteryState.wire,
            "autostartState" to autostartState.wire,
            "isIgnoringBatteryOptimizations" to DeviceState.isBatteryOptimizationIgnored(appContext),
            "isAggressiveOem" to DeviceState.checkApplicable(appContext),
            "isMiui" to DeviceState.miuiBrands.contains(Build.MANUFACTURER.lowercase(Locale.ROOT)),
            "androidSdk" to Build.VERSION.SDK_INT,
            "manufacturer" to Build.MANUFACTURER,
            "autostartTargets" to DeviceState.findAutostartTargets(appContext).map { it.id },
            "flags" to DeviceState.loadPolicyFlags(appContext),
        )
    }

}
