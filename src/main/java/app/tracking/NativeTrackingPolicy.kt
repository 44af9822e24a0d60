/*
 * Turns a fetched policy document into a NativeTrackingPolicy and answers questions from it. The
 * parser first scans the whole text with PolicyJsonParser so that trailing content is rejected. It
 * then reads the fields with JSONObject, and each section that is missing falls back to the
 * matching section of NativeTrackingPolicy(). The model splits the required survival steps into
 * those the app supports and those it doesn't. It also decides from the app's version code whether
 * tracking must be blocked.
 */
package app.tracking

import android.content.Context
import app.tracking.health.HealthUtils
import org.json.JSONArray
import org.json.JSONObject

/** The app build the policy is judged against. */
internal data class ClientInfo(val currentVersion: Long = 0L)

/**
 * manufacturerMatch is read with getString, so an entry without it throws. When steps or
 * settingsIntents arrays are absent, they become empty lists.
 */
internal data class OemGuidance(
    val manufacturerMatch: String,
    val steps: List<String>,
    val settingsIntents: List<PolicySettingsIntent>,
)

/**
 * Without a survival section both lists are empty, so no required step is reported at all.
 */
internal data class SurvivalPolicy(
    val requiredSteps: List<String> = emptyList(),
    val oemGuidance: List<OemGuidance> = emptyList(),
)

/**
 * The tracking policy document from GET /tracking/native-policy. Every section has a default, so
 * NativeTrackingPolicy() is the policy used before any document was fetched (version 0).
 */
internal data class NativeTrackingPolicy(
    val policyVersion: Long = 0L,
    val issuedAt: String? = null,
    val capture: CapturePolicy = CapturePolicy(),
    val upload: UploadPolicy = UploadPolicy(60_000L, 300_000L, 5_000, 100, 1_000L, 300_000L, 60L),
    val retention: RetentionPolicy = RetentionPolicy(30, 7, 52_428_800L),
    val survival: SurvivalPolicy = SurvivalPolicy(),
    val version: PolicyVersion = PolicyVersion(),
    val killSwitch: CaptureKillSwitch = CaptureKillSwitch(false, null),
    val client: ClientInfo = ClientInfo(),
) {
    // Steps the app knows how to walk the user through.
    fun supportedRequiredSteps(): List<String> = survival.requiredSteps.filter { it in DeviceState.userFlagNames }

    /**
     * This is the complement of supportedRequiredSteps, so together they split requiredSteps, and
     * each keeps its order and duplicates.
     */
    fun unsupportedRequiredSteps(): List<String> = survival.requiredSteps.filterNot { it in DeviceState.userFlagNames }

    /** A build below minBuild must update first; otherwise the kill switch decides. */
    fun blockReason(appVersionCode: Long): String? = when {
        // The update check runs first, so minBuild 120 with version 118 reports
        // app_update_required even while the kill switch is on.
        appVersionCode < version.minBuild -> "app_update_required"
        killSwitch.trackingDisabled -> "tracking_disabled"
        else -> null
    }

    /**
     * Reads the installed app's version code and defers to blockReason.
     */
    fun pauseReason(context: Context): String? = blockReason(HealthUtils.getVersionCodeLong(context))
}

/** Reads a policy document; anything not strict JSON, or a section of the wrong type, throws. */
internal object NativeTrackingPolicyParser {
    fun parse(document: String): NativeTrackingPolicy {
        val scanner = PolicyJsonParser(document)
        // The scan must consume exactly one value. After whitespace is skipped, any leftover text
        // such as "{...} x" fails the require below.
        scanner.parseValue()
        scanner.skipWhitespace()
        require(scanner.position == document.length) { "policy_json_trailing" }
        // The text is parsed a second time with JSONObject to read the fields.
        val root = JSONObject(document)
        val defaults = NativeTrackingPolicy()
        // A missing policyVersion throws, and 0 or a negative value is rejected. A parsed policy
        // therefore never carries the default version 0.
        val version = root.getLong("policyVersion")
        require(version > 0) { "policy_version_invalid" }
        // A missing section, or a value that is not an object, uses the defaults. Inside a
        // section, each missing field keeps its default value.
        val capture = root.optJSONObject("capture")?.let { c ->
            val d = defaults.capture
            CapturePolicy(
                c.optString("priority", d.priority),
                c.optLong("movingIntervalMs", d.movingIntervalMs),
                c.optLong("movingFastestMs", d.movingFastestMs),
                c.optLong("stationaryIntervalMs", d.stationaryIntervalMs),
                c.optLong("stationaryMaxIntervalMs", d.stationaryMaxIntervalMs),
                c.optLong("stationaryFreshFixEveryMs", d.stationaryFreshFixEveryMs),
                c.optLong("arrivalFixTimeoutMs", d.arrivalFixTimeoutMs),
                c.optDouble("distanceFilterM", d.distanceFilterM),
                c.optDouble("accuracyBoundMovingM", d.accuracyBoundMovingM),
                c.optDouble("accuracyBoundStationaryM", d.accuracyBoundStationaryM),
            )
        } ?: defaults.capture
        val upload = root.optJSONObject("upload")?.let { u ->
            val d = defaults.upload
            // maxPointsPerRequest and drainRequestsPerMinute are clamped to at least 1, so a
            // document value of 0 or -5 becomes 1.
            UploadPolicy(
                u.optLong("movingFlushMs", d.movingFlushMs),
                u.optLong("stationaryFlushMs", d.stationaryFlushMs),
                u.optInt("maxPendingPoints", d.maxPendingPoints),
                u.optInt("maxPointsPerRequest", d.maxPointsPerRequest).coerceAtLeast(1),
                u.optLong("backoffInitialMs", d.backoffInitialMs),
                u.optLong("backoffMaxMs", d.backoffMaxMs),
                u.optLong("drainRequestsPerMinute", d.drainRequestsPerMinute).coerceAtLeast(1L),
            )
        } ?: defaults.upload
        val retention = root.optJSONObject("retention")?.let { r ->
            val d = defaults.retention
            RetentionPolicy(
                r.optInt("rawDays", d.rawDays),
                r.optInt("localQueueMaxAgeDays", d.localQueueMaxAgeDays),
                r.optLong("lowStorageBytes", d.lowStorageBytes),
            )
        } ?: defaults.retention
        // Missing arrays become empty lists. An intent lacking package or class throws
        // JSONException and aborts the whole parse.
        val survival = root.optJSONObject("survival")?.let { s ->
            SurvivalPolicy(
                strings(s.optJSONArray("requiredSteps")),
                objects(s.optJSONArray("oemGuidance")).map { g ->
                    OemGuidance(
                        g.getString("manufacturerMatch"),
                        strings(g.optJSONArray("steps")),
                        objects(g.optJSONArray("settingsIntents")).map { PolicySettingsIntent(it.getString("package"), it.getString("class")) },
                    )
                },
            )
        } ?: defaults.survival
        val versionPolicy = root.optJSONObject("version")?.let { v ->
            val d = defaults.version
            PolicyVersion(
                v.optLong("minBuild", d.minBuild),
                v.optLong("latestBuild", d.latestBuild),
                v.optString("storeUrl", d.storeUrl),
                v.optString("message", d.message),
            )
        } ?: defaults.version
        // trackingDisabled defaults to false. The reason is null when it is absent or is JSON
        // null.
        val kill = root.optJSONObject("killSwitch")?.let { k ->
            CaptureKillSwitch(k.optBoolean("trackingDisabled", false), if (k.isNull("reason")) null else k.getString("reason"))
        } ?: defaults.killSwitch
        // client is not passed here, so a parsed policy keeps ClientInfo() with currentVersion 0.
        return NativeTrackingPolicy(
            version,
            if (root.isNull("issuedAt")) null else root.getString("issuedAt"),
            capture, upload, retention, survival, versionPolicy, kill,
        )
    }

    /**
     * A null array means the field was absent and yields an empty list.
     */
    private fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else (0 until array.length()).map { array.getString(it) }

    /**
     * getJSONObject throws when an element is not an object.
     */
    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).map { array.getJSONObject(it) }
}
