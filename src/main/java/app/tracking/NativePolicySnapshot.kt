/*
 * Pairs a tracking policy with fetch metadata (document, ETag, last check time, outcome) and
 * serializes it to JSON. toJson walks each policy section (capture, upload, retention, survival,
 * version, kill switch) into its own nested object. It then appends the fetch metadata, the
 * supported and unsupported required steps the policy reports, and two fixed operational budgets.
 * Nullable fields are written as JSON null so their keys are always present.
 */
package app.tracking

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * policyFetchOutcome is "defaults" unless the caller supplies another value.
 */
internal data class NativePolicySnapshot(
    val policy: NativeTrackingPolicy,
    val document: String? = null,
    val etag: String? = null,
    val lastPolicyCheckAtMs: Long? = null,
    val policyFetchOutcome: String = "defaults"
) {
    /**
     * Builds a new JSONObject on each call; lastCheckedAt is the check time as an ISO-8601 UTC
     * instant string, and operationalLimits always holds 5000 ms and 10000 ms whatever the policy
     * says.
     */
    fun toJson(): JSONObject {
        // Short local names for each policy section; each is read once below.
        val terms = policy
        val kill = terms.killSwitch
        val disclosure = terms.survival
        val retention = terms.retention
        val version = terms.version
        val limits = terms.upload
        val tuning = terms.capture
        // issuedAt is written as held, without conversion, unlike lastCheckedAt.
        val timestamp = terms.issuedAt
        // org.json drops a key when put is given null, so optional values use JSONObject.NULL to
        // keep the key with a null value.
        return JSONObject()
            .put("policyVersion", terms.policyVersion)
            .put("issuedAt", timestamp ?: JSONObject.NULL)
            .put("capture", JSONObject()
                .put("priority", tuning.priority)
                .put("movingIntervalMs", tuning.movingIntervalMs)
                .put("movingFastestMs", tuning.movingFastestMs)
                .put("stationaryIntervalMs", tuning.stationaryIntervalMs)
                .put("stationaryMaxIntervalMs", tuning.stationaryMaxIntervalMs)
                .put("stationaryFreshFixEveryMs", tuning.stationaryFreshFixEveryMs)
                .put("arrivalFixTimeoutMs", tuning.arrivalFixTimeoutMs)
                .put("distanceFilterM", tuning.distanceFilterM)
                .put("accuracyBoundMovingM", tuning.accuracyBoundMovingM)
                .put("accuracyBoundStationaryM", tuning.accuracyBoundStationaryM)
            )
            .put("upload", JSONObject()
                .put("movingFlushMs", limits.movingFlushMs)
                .put("stationaryFlushMs", limits.stationaryFlushMs)
                .put("maxPendingPoints", limits.maxPendingPoints)
                .put("maxPointsPerRequest", limits.maxPointsPerRequest)
                .put("backoffInitialMs", limits.backoffInitialMs)
                .put("backoffMaxMs", limits.backoffMaxMs)
                .put("drainRequestsPerMinute", limits.drainRequestsPerMinute)
            )
            .put("retention", JSONObject()
                .put("rawDays", retention.rawDays)
                .put("localQueueMaxAgeDays", retention.localQueueMaxAgeDays)
                .put("lowStorageBytes", retention.lowStorageBytes)
            )
            .put("survival", JSONObject()
                .put("requiredSteps", JSONArray(disclosure.requiredSteps))
                .put("oemGuidance", JSONArray().apply {
                    // Each vendor entry becomes an object with its manufacturer match, its steps
                    // and its settings intents.
                    disclosure.oemGuidance.forEach { vendor ->
                        put(JSONObject()
                            .put("manufacturerMatch", vendor.manufacturerMatch)
                            .put("steps", JSONArray(vendor.steps))
                            .put("settingsIntents", JSONArray().apply {
                                // Each intent is written as a package/class pair.
                                vendor.settingsIntents.forEach { intent ->
                                    put(JSONObject().put("package", intent.packageName).put("class", intent.className))
                                }
                            })
                        )
                    }
                })
            )
            .put("version", JSONObject()
                .put("minBuild", version.minBuild)
                .put("latestBuild", version.latestBuild)
                .put("storeUrl", version.storeUrl)
                .put("message", version.message)
            )
            .put("killSwitch", JSONObject()
                .put("trackingDisabled", kill.trackingDisabled)
                .put("reason", kill.reason ?: JSONObject.NULL)
            )
            .put("etag", etag ?: JSONObject.NULL)
            .put("lastCheckedAt", lastPolicyCheckAtMs?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL)
            .put("outcome", policyFetchOutcome)
            .put("supportedRequiredSteps", JSONArray(terms.supportedRequiredSteps()))
            .put("unsupportedRequiredSteps", JSONArray(terms.unsupportedRequiredSteps()))
            .put("operationalLimits", JSONObject()
                .put("policyRefreshBudgetMs", 5_000L)
                .put("captureAdmissionBudgetMs", 10_000L)
            )
    }
}
