package app.tracking

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import app.tracking.health.HealthUtils
import org.json.JSONObject

/**
 * Tracks the device-level states that background location depends on (battery exemption,
 * vendor autostart, location accuracy and precise location) and reports each change once.
 */
internal object DeviceState {
    // The part names also serve as the keys of what gets reported.
    const val CHECK_BATTERY = "battery_exemption"
    const val CHECK_AUTOSTART = "autostart"
    const val CHECK_LOCATION_ACCURACY = "location_accuracy"
    const val CHECK_PRECISE_LOCATION = "precise_location"

    /**
     * Survival state and policy flags live in separate preference files. Both key sets carry
     * prefixes ("armed_", "flag_", "reported_", "_state"), so names cannot collide within a file.
     */
    private const val PREFS_SURVIVAL = "pelnetec_tracking_survival"
    private const val PREFS_POLICY = "pelnetec_tracking_policy"

    /** Policy flags whose last save failed to commit; cleared by the next successful save. */
    @Volatile
    var pendingPolicyFlags: Map<String, Boolean>? = null

    // Policy flag names stored in the policy preferences.
    val policyFlagNames =
        listOf("watchdog", "pendingIntentResurrection", "bootReceiver", "motionStateMachine", "setupWizard")

    // Survival mechanisms whose armed state is recorded.
    val armamentNames = listOf("location_pending_intent", "activity_transitions", "watchdog")

    /** Maps user flag names to their check keys. */
    val flagKeyAliases = mapOf(
        "batteryExemption" to "battery_exemption",
        "oemAutostart" to "autostart",
        "locationAccuracy" to "location_accuracy",
        "preciseLocation" to "precise_location",
    )

    /** User-facing setup flag names. */
    val userFlagNames = setOf(
        "notifications", "locationWhileUsing", "locationAlways", "batteryExemption",
        "oemAutostart", "lockInRecents", "locationAccuracy", "preciseLocation",
    )

    // Manufacturers known to restrict background work; remote policy rules can add more.
    val restrictiveManufacturers = setOf("xiaomi", "redmi", "poco", "oppo", "vivo", "realme", "oneplus", "huawei", "honor")

    // Ranking value per manufacturer.
    val manufacturerRanks = mapOf(
        "xiaomi" to 4, "redmi" to 4, "poco" to 4, "oppo" to 4, "vivo" to 4, "realme" to 4,
        "oneplus" to 3, "huawei" to 3, "honor" to 3, "samsung" to 2,
    )

    // Xiaomi-family brands.
    val miuiBrands = setOf("xiaomi", "redmi", "poco")

    // Known vendor autostart settings screens.
    val autostartIntents = listOf(
        OemAutostartTarget("miui_autostart", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        OemAutostartTarget("coloros_startup", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        OemAutostartTarget("coloros_startup_legacy", "com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
        OemAutostartTarget("oppo_startup", "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
        OemAutostartTarget("funtouch_bgstartup", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        OemAutostartTarget("iqoo_whitelist", "com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
        OemAutostartTarget("emui_startup", "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        OemAutostartTarget("emui_protected", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
        OemAutostartTarget("oxygenos_chainlaunch", "com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
    )

    /** Whether the OS currently exempts this app from battery optimizations. */
    fun isBatteryOptimizationIgnored(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

    /** Recorded armed state per mechanism. */
    fun loadArmedStates(context: Context): MutableMap<String, Boolean> {
        val p = context.applicationContext.getSharedPreferences(PREFS_SURVIVAL, Context.MODE_PRIVATE)
        return LinkedHashMap<String, Boolean>(16).apply {
            // Mechanisms never recorded read as unarmed.
            for (name in armamentNames) put(name, p.getBoolean("armed_$name", false))
        }
    }

    fun setArmed(context: Context, name: String, armed: Boolean) {
        context.applicationContext.getSharedPreferences(PREFS_SURVIVAL, Context.MODE_PRIVATE)
            .edit().putBoolean("armed_$name", armed).apply()
    }

    /** Whether a single policy flag is enabled; flags default to enabled. */
    fun isPolicyFlagEnabled(context: Context, flag: String): Boolean =
        context.applicationContext.getSharedPreferences(PREFS_POLICY, Context.MODE_PRIVATE)
            .getBoolean("flag_$flag", true)

    /** Policy flags, enabled unless stored otherwise. */
    fun loadPolicyFlags(context: Context): MutableMap<String, Boolean> {
        val p = context.applicationContext.getSharedPreferences(PREFS_POLICY, Context.MODE_PRIVATE)
        return LinkedHashMap<String, Boolean>(16).apply {
            // Flags never stored read as enabled, matching isPolicyFlagEnabled.
            for (name in policyFlagNames) put(name, p.getBoolean("flag_$name", true))
        }
    }

    /**
     * Persists the known policy flags. Returns whether the commit succeeded; a failed save
     * is kept in [pendingPolicyFlags].
     */
    fun savePolicyFlags(context: Context, flags: Map<String, Boolean>): Boolean {
        val editor = context.applicationContext.getSharedPreferences(PREFS_POLICY, Context.MODE_PRIVATE).edit()
        // Names missing from flags keep their stored value, and keys not in policyFlagNames are
        // never written.
        for (name in policyFlagNames) flags[name]?.let { editor.putBoolean("flag_$name", it) }
        // commit is synchronous, so the result reflects whether the write reached storage.
        val committed = editor.commit()
        // A failure keeps the whole map passed in, including keys outside policyFlagNames. A
        // success clears any earlier pending map.
        pendingPolicyFlags = if (committed) null else flags
        return committed
    }

    /**
     * A live OS exemption counts as granted; otherwise only a recorded settings visit is
     * reported, anything else is unknown.
     */
    fun checkBatteryExemption(context: Context): LocationAccuracyState {
        // A live OS exemption wins over whatever was stored. Without it, at most "settings opened"
        // is reported.
        if (isBatteryOptimizationIgnored(context)) return LocationAccuracyState.VERIFIED_GRANTED
        val sp = context.applicationContext.getSharedPreferences(PREFS_SURVIVAL, Context.MODE_PRIVATE)
        // A missing or any other stored state, including a stored grant, reports as UNKNOWN.
        return when (trackingStatus(sp.getString("${CHECK_BATTERY}_state", null))) {
            LocationAccuracyState.SETTINGS_OPENED_UNVERIFIED -> LocationAccuracyState.SETTINGS_OPENED_UNVERIFIED
            else -> LocationAccuracyState.UNKNOWN
        }
    }

    /** True when the manufacturer is in the built-in restrictive list. */
    val isRestrictiveDevice: Boolean
        get() = Build.MANUFACTURER.lowercase() in restrictiveManufacturers

    /** Autostart cannot be verified by the OS; the stored answer is normalized, unknown stays unknown. */
    fun checkAutostart(context: Context): LocationAccuracyState {
        if (!checkApplicable(context)) return LocationAccuracyState.NOT_APPLICABLE
        val sp = context.applicationContext.getSharedPreferences(PREFS_SURVIVAL, Context.MODE_PRIVATE)
        val cached = trackingStatus(sp.getString("${CHECK_AUTOSTART}_state", null))
        // A stored grant cannot be confirmed, so it drops to UNKNOWN. A stored NOT_APPLICABLE also
        // becomes UNKNOWN, because applicability is decided live above and has just passed.
        return when (normalizeUnverifiable(CHECK_AUTOSTART, cached)) {
            LocationAccuracyState.NOT_APPLICABLE, LocationAccuracyState.UNKNOWN -> LocationAccuracyState.UNKNOWN
            else -> normalizeUnverifiable(CHECK_AUTOSTART, cached)
        }
    }

    /**
     * Downgrades claims that cannot be verified: a granted autostart, and user-attested
     * location accuracy or precise location.
     */
    fun normalizeUnverifiable(check: String, state: LocationAccuracyState): LocationAccuracyState =
        when {
            // Only these combinations are downgraded. Every other check and state passes through
            // unchanged.
            check == CHECK_AUTOSTART && state == LocationAccuracyState.VERIFIED_GRANTED ->
                LocationAccuracyState.UNKNOWN
            check in setOf(CHECK_LOCATION_ACCURACY, CHECK_PRECISE_LOCATION) &&
                state == LocationAccuracyState.USER_ATTESTED -> LocationAccuracyState.UNKNOWN
            else -> state
        }

    /** Current check states that differ from the last reported value. */
    fun collectPendingReports(context: Context): List<Pair<String, LocationAccuracyState>> {
        // Accuracy checks only apply once the capture settings were verified.
        val snapshot = CaptureSettingsProvider.getInstance(context).snapshot()
        val current = listOf(
            CHECK_BATTERY to checkBatteryExemption(context),
            CHECK_AUTOSTART to checkAutostart(context),
        ) + if (snapshot.verifiedAtMs != null) {
            listOf(
                CHECK_LOCATION_ACCURACY to snapshot.locationAccuracyStatus,
                CHECK_PRECISE_LOCATION to snapshot.preciseLocationStatus,
            )
        } else {
            emptyList()
        }
        val p = context.applicationContext.getSharedPreferences(PREFS_SURVIVAL, Context.MODE_PRIVATE)
        // Only changes are reported. A check with no stored "reported_" value is always compared
        // as changed unless its state serializes to null.
        return current.filterNot { (check, state) ->
            p.getString("reported_$check", null) == state.toStorageValue()
        }
    }

    /** Reports every check whose state changed since the last report. */
    @Synchronized
    fun reportPending(context: Context, db: TrackingDatabase, credentials: Credentials?, sessionId: String?) {
        // Synchronized so that two concurrent passes cannot both see the same change as unreported
        // and log it twice.
        for ((check, state) in collectPendingReports(context)) {
            reportVerdict(context, db, credentials, sessionId, check, state)
        }
    }

    /** Reports what changed for a session, then tells the listener which checks were reported and why. */
    fun reportSessionState(
        context: Context,
        db: TrackingDatabase,
        credentials: Credentials?,
        sessionId: String?,
        reason: String,
        listener: SurvivalListener,
    ) {
        val reported = collectPendingReports(context)
        reportPending(context, db, credentials, sessionId)
        listener.onSurvivalReported(reason, reported.map { it.first })
    }

    fun reportVerdict(
        context: Context,
        db: TrackingDatabase,
        credentials: Credentials?,
        sessionId: String?,
        check: String,
        verdict: LocationAccuracyState,
    ) {
        // Only a grant or non-applicable state is informational. Unknown and unverified states are
        // logged as warnings.
        val severity = when (verdict) {
            LocationAccuracyState.VERIFIED_GRANTED, LocationAccuracyState.NOT_APPLICABLE -> "info"
            else -> "warning"
        }
        db.insertHealthEvent(
            credentials,
            "survival_state_report",
            severity,
            JSONObject().put("engine", "native_android_v1").put("check", check).put("state", verdict.toStorageValue()),
            sessionId,
        )
        // The reported value is recorded only after the event insert returns, and commit writes it
        // synchronously, so the next collectPendingReports already sees it. If the insert throws,
        // the check stays pending and is retried.
        context.applicationContext.getSharedPreferences(PREFS_SURVIVAL, Context.MODE_PRIVATE)
            .edit().putString("reported_$check", verdict.toStorageValue()).commit()
    }

    /** Whether autostart guidance applies to this device. */
    fun checkApplicable(context: Context): Boolean =
        isRestrictiveDevice || findAutostartTargets(context).any { it.id.startsWith("policy:") }

    /**
     * Autostart settings screens from remote policy rules matching the manufacturer, plus the
     * built-in vendor screens that resolve on this device, deduplicated by component.
     */
    fun findAutostartTargets(context: Context): List<OemAutostartTarget> {
        val policy = HealthUtils.loadNativePolicy(context).policy
        // Patterns match anywhere in the manufacturer string, case-insensitively, so a pattern
        // "mi" also matches "xiaomi".
        val policyTargets = (policy.survival.oemGuidance
            .filter { Regex(it.manufacturerMatch, RegexOption.IGNORE_CASE).containsMatchIn(Build.MANUFACTURER) }
            .flatMap { it.settingsIntents }
            .map { OemAutostartTarget("policy:${it.packageName}/${it.className}", it.packageName, it.className) })
        // When no built-in or policy rule covers this manufacturer, the package manager is never
        // queried and the result is empty.
        if (!isRestrictiveDevice && policyTargets.isEmpty()) return emptyList()
        val pm = context.packageManager
        val found = autostartIntents.filter { t ->
            try {
                // Only built-in screens that resolve to an installed activity are offered. Any
                // lookup failure counts as absent rather than aborting the scan.
                pm.resolveActivity(Intent().setComponent(ComponentName(t.packageName, t.className)), 0) != null
            } catch (_: Exception) {
                false
            }
        }
        // Policy targets come first, so when a policy rule and a built-in screen name the same
        // component, the "policy:" entry is kept, and checkApplicable still counts that component
        // as policy-driven.
        return (policyTargets + found).distinctBy { it.packageName to it.className }
    }
}
