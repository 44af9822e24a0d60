package app.tracking.health

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import app.policy.TrackingDatabases
import app.tracking.Credentials
import app.tracking.DeviceState
import app.tracking.NativePolicySnapshot
import app.tracking.NativeTrackingPolicy
import app.tracking.NativeTrackingSession
import app.tracking.TrackingDatabase
import app.tracking.TrackingPolicyStore
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import org.json.JSONObject

internal object HealthUtils {
    fun getVersionCodeLong(context: Context): Long =
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))

    /** Plugged in and charging from the last battery broadcast; both null when there is none. */
    fun powerState(context: Context): Pair<Boolean?, Boolean?> {
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null to null
        val status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return (battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0) to
            (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
    }

    fun getDatabaseForSession(context: Context, session: NativeTrackingSession): TrackingPolicyStore =
        TrackingPolicyStore.forCredential(context, session)

    fun createClient(context: Context, credential: NativeTrackingSession): TrackingPolicyStore =
        getDatabaseForSession(context, credential)

    fun policyState(context: Context, session: NativeTrackingSession): NativePolicySnapshot =
        getDatabaseForSession(context, session).currentPolicy

    /** The policy of the last backend and tenant Dart named, or the built-in default before any. */
    fun loadNativePolicy(context: Context): NativePolicySnapshot =
        TrackingDatabase.lastSession?.let { (apiBaseUrl, tenantId) ->
            TrackingDatabases.getDatabaseForSession(context, apiBaseUrl, tenantId).currentPolicy
        } ?: NativePolicySnapshot(policy = NativeTrackingPolicy())

    fun buildDiagnosticsJson(context: Context): JSONObject =
        JSONObject()
            .put("appBuild", getVersionCodeLong(context))
            .put("androidSdk", Build.VERSION.SDK_INT)
            .put("manufacturer", Build.MANUFACTURER)
            .put("model", Build.MODEL)
            .put("batteryOptimizationIgnored", DeviceState.isBatteryOptimizationIgnored(context))
            .put("charging", powerState(context).second ?: JSONObject.NULL)

    /** Owner state rows are keyed by the owner's storage key. */
    fun ownerScope(owner: Credentials): String = owner.toStorageKey()

    fun storageKey(owner: Credentials): List<Credentials> = listOf(owner)

    /** Maps a font file read-only; null when the provider gives no file. */
    fun mapFile(context: Context, uri: Uri): ByteBuffer? =
        context.contentResolver.openFileDescriptor(uri, "r")?.use { pfd ->
            FileInputStream(pfd.fileDescriptor).use { input ->
                input.channel.let { it.map(FileChannel.MapMode.READ_ONLY, 0, it.size()) }
            }
        }

    // Stand-in for emoji2's MetadataListReader.read (not served): the metadata stays in the mapped font.
    fun readMetadata(buffer: ByteBuffer): Any = buffer
}
