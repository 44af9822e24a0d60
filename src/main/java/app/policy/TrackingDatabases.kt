package app.policy

import android.content.Context
import app.tracking.TrackingPolicyStore
import app.tracking.health.HealthUtils

/** Finds the policy store of one backend and tenant; the last one asked for is kept and shared. */
internal object TrackingDatabases {
    @Synchronized
    fun getDatabaseForSession(context: Context, apiBaseUrl: String, tenantId: String): TrackingPolicyStore {
        val apiRoot = apiBaseUrl.trimEnd('/')
        val key = "$apiRoot\n$tenantId"
        TrackingPolicyStore.sharedInstance?.takeIf { it.first == key }?.let { return it.second }
        return TrackingPolicyStore(context.applicationContext, apiRoot, tenantId)
            .also { TrackingPolicyStore.sharedInstance = key to it }
    }

    /** A policy pauses tracking by its kill switch or for app builds below its minimum, so it is judged for this build. */
    fun pauseContext(context: Context): Long = HealthUtils.getVersionCodeLong(context)
}
