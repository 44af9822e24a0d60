/*
 * Runs one upload pass for TrackingUploadWorker and turns its outcome into a WorkManager result.
 * Storage maintenance goes first and only logs its errors, and a blocked owner can then downgrade
 * the upload result to failure. Thrown errors are either rethrown or, for the transient kinds
 * checked below, logged and answered with retry.
 */
package app.tracking

import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteDiskIOException
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import android.database.sqlite.SQLiteOutOfMemoryException
import android.database.sqlite.SQLiteTableLockedException
import android.util.Log
import com.pelnetec.pelnetec_mobile.tracking.TrackingUploadWorker
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import androidx.work.ListenableWorker
import app.tracking.storage.TrackingStorageHelper

class UploadWorkerRunner(private val worker: TrackingUploadWorker) {
    suspend fun run(): ListenableWorker.Result {
        val app = worker.applicationContext
        try {
            // Maintenance gets its own database handle, which use closes, and a failure here never
            // stops the upload.
            TrackingDatabase(app, SecurePrefsProvider(app, 0)).use { TrackingStorageHelper.maintainMeasurements(it) }
        } catch (e: Exception) {
            Log.e("TrackingStorage", "measurement_maintenance_failed", e)
        }
        val failure = try {
            LocationUploader(app).use { uploader ->
                var result: ListenableWorker.Result = TrackingUploadWorker.computeUploadResult(worker, uploader)
                // The owner check runs only when the first result is not Result.retry(). Any blocked
                // owner replaces that result with Result.failure().
                if (result != ListenableWorker.Result.retry()) {
                    uploader.ensureCredentialsUsable()
                    val owners = uploader.loadOwners()
                    if (owners.any(uploader::isUploadBlocked)) result = ListenableWorker.Result.failure()
                }
                // This returns from run itself, so the exception handling below is reached only
                // when something threw.
                return result
            }
        } catch (e: CancellationException) {
            // Cancellation must keep propagating rather than be classed as a fault.
            throw e
        } catch (e: Exception) {
            e
        }
        // An ExecutionException is unwrapped to its cause for classification, but the original
        // failure is what gets rethrown or logged.
        val direct = if (failure is ExecutionException) failure.cause ?: failure else failure
        if (direct is CancellationException) throw direct
        // Only the listed transient faults lead to a retry; every other failure is rethrown.
        if (direct is TrackingCredentialsException) throw failure
        // A CredentialRepairException skips every check and falls through to retry.
        if (direct !is CredentialRepairException) {
            if (direct is TrackingStoreUnavailableException) {
                val kind = direct.fault
                // A store fault leads to a retry only for UNKNOWN, TRANSIENT or
                // IDENTITY_UNAVAILABLE.
                if (kind != FaultKind.UNKNOWN && kind != FaultKind.TRANSIENT && kind != FaultKind.IDENTITY_UNAVAILABLE) {
                    throw failure
                }
            } else if (
                if (direct is SQLiteException) {
                    // SQLite errors lead to a retry only for disk I/O, full disk, lock, open or
                    // memory faults, and any other exception must be an IOException to retry.
                    direct !is SQLiteDiskIOException && direct !is SQLiteFullException &&
                        direct !is SQLiteDatabaseLockedException && direct !is SQLiteTableLockedException &&
                        direct !is SQLiteCantOpenDatabaseException && direct !is SQLiteOutOfMemoryException
                } else direct !is IOException
            ) {
                throw failure
            }
        }
        Log.e("TrackingStorage", "upload_worker_retry", failure)
        return ListenableWorker.Result.retry()
    }
}
