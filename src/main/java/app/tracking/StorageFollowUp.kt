package app.tracking

internal class StorageFollowUp(val sc: TrackingBridge, val mode: Int) : () -> Unit {
    override fun invoke() {
        // Mode 0 only posts a mode 1 instance, which does the actual check.
        if (mode == 0) { sc.credentialStore.postToExecutor(StorageFollowUp(sc, 1)); return }
        // Upload is scheduled only when drain credentials exist. Errors are logged and never
        // escape the executor task.
        try { if (sc.sessionStore.collectDrainCredentials().isNotEmpty()) NativeCredentials.scheduleUpload(sc.appContext) } catch (error: Exception) { android.util.Log.e("TrackingStorage", "report_follow_up_failed", error) }
    }
}
