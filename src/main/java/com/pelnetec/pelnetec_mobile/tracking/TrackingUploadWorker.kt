/*
 * Runs tracking uploads as a coroutine worker on the IO dispatcher. A job carrying
 * repairOwnerToken first checks the owner-state table and ends with success when no row still
 * holds that token; otherwise UploadWorkerRunner runs. computeUploadResult repeats uploads until
 * nothing is pending or progress stalls. It then asks for a retry if a non-blocked owner still has
 * unfinished sessions with data left, or if any state is RETRY.
 */
package com.pelnetec.pelnetec_mobile.tracking

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.tracking.NativeTrackingSession
import app.tracking.LifecycleState
import app.tracking.LocationUploader
import app.tracking.NativeCredentials
import app.tracking.TrackingDatabase
import app.tracking.TrackingStore
import app.tracking.UploadWorkerRunner
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class TrackingUploadWorker(
    context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A credential repair runs only while an owner state still holds its token; a later
        // refresh replaces the token and schedules a repair of its own.
        val repair = inputData.getString("repairOwnerToken")
        if (repair != null && !holdsRepairToken(applicationContext, repair)) return@withContext Result.success()
        UploadWorkerRunner(this@TrackingUploadWorker).run()
    }

    companion object {
        @JvmField
        val uploadLock = ReentrantLock()

        /** Serializes the check for an enqueued completion wake with its submission. */
        @JvmField
        val enqueueLock = ReentrantLock()

        /**
         * Scans each owner-state row's JSON and stops at the first whose repairOwnerToken equals
         * token. Rows with invalid JSON count as no match, and use closes the cursor.
         */
        internal fun holdsRepairToken(context: Context, token: String): Boolean =
            NativeCredentials.getDatabase(context).readableDatabase.rawQuery("SELECT state FROM kf_tracking_owner_state", null).use { rows ->
                generateSequence { if (rows.moveToNext()) rows.getString(0) else null }
                    .any { runCatching { JSONObject(it).optString("repairOwnerToken") == token }.getOrDefault(false) }
            }

        @JvmStatic
        internal fun computeUploadResult(
            worker: TrackingUploadWorker,
            uploader: LocationUploader,
        ): ListenableWorker.Result {
            val database: TrackingDatabase = uploader.dbHelper
            // Elapsed realtime keeps the 8-minute budget unaffected by wall-clock changes.
            val deadlineElapsedMs = SystemClock.elapsedRealtime() + 8 * 60 * 1000L
            val tracker = TrackingStore()
            @Suppress("UNCHECKED_CAST") val statuses = tracker.source as Map<String, LifecycleState>
            // Seeds the states before the first pass so BLOCKED owners are left out of the pending
            // count.
            tracker.recordResults(uploader.currentStates(emptySet()))

            // Starts at Int.MAX_VALUE so the first pass can never count as a stall.
            var previousPending = Int.MAX_VALUE
            while (true) {
                var totalPending = 0
                for (it in uploader.activeOwners()) {
                    val key = it.toStorageKey()
                    val status = statuses[key]

                    // A BLOCKED owner adds nothing. Others add their unuploaded rows plus 1 if the
                    // uploader has work pending, so 3 rows with pending work count as 4.
                    val ownerPending = if (status == LifecycleState.BLOCKED) {
                        0
                    } else {
                        val pendingRows = database.countUnuploaded(listOf(it))
                        val pendingWork = if (uploader.hasPendingFor(it)) 1 else 0
                        pendingRows + pendingWork
                    }
                    totalPending += ownerPending
                }
                if (totalPending == 0) {
                    break
                }

                // Upload planning skips namespaces the tracker reports as blocked.
                val provisionResult = LocationUploader.planUploads(uploader, tracker.blockedNamespaces())
                val results = provisionResult.statuses
                val resultStatuses = results.values
                tracker.recordResults(results)

                // Any RETRY from this pass ends the worker with retry at once.
                for (status in resultStatuses) {
                    if (status == LifecycleState.RETRY) {
                        return@computeUploadResult ListenableWorker.Result.retry()
                    }
                }

                // Counts are taken before each pass's uploads, so totals of 5, 3 and then 3 again
                // stop the loop at the third pass.
                if (totalPending >= previousPending) {
                    break
                }
                val now = SystemClock.elapsedRealtime()
                // If progress continues but the budget has run out, the worker asks to be retried.
                if (now >= deadlineElapsedMs) {
                    return@computeUploadResult ListenableWorker.Result.retry()
                }
                previousPending = totalPending
            }

            tracker.recordResults(uploader.currentStates(tracker.blockedNamespaces()))

            val owners = uploader.activeOwners()

            for (owner in owners) {
                val key = owner.toStorageKey()
                val ownerStatus = statuses[key]
                if (ownerStatus == LifecycleState.BLOCKED) {
                    continue
                }

                // The owner's sessions are picked out of loadOwners(), which is called again for
                // each owner.
                val loadOwnersResult = uploader.loadOwners()
                val records = ArrayList<NativeTrackingSession>()
                for (element in loadOwnersResult) {
                    if (element.owner() == owner) {
                        records.add(element)
                    }
                }

                if (records.isEmpty()) {
                    continue
                }

                val recordCount = records.size
                var index = 0
                // records is non-empty here, so this starts false, and the walk ends at the first
                // session whose store entry is not complete for this owner.
                var allComplete = index >= recordCount
                while (!allComplete) {
                    val record = records[index]
                    val namespace = record.storeNamespace
                    val store = uploader.store
                    val entry = store.forOwner(namespace)
                    val complete = entry.progress.isComplete(owner)
                    if (complete) {
                        index++
                        allComplete = index >= recordCount
                    } else {
                        break
                    }
                }

                if (allComplete) {
                    continue
                }

                val pendingRows = database.countUnuploaded(listOf(owner))
                // An unfinished owner with no rows left and no pending work does not force a
                // retry.
                if (pendingRows <= 0 && !uploader.hasPendingFor(owner)) {
                    continue
                }

                return ListenableWorker.Result.retry()
            }

            // Any RETRY left among the states yields retry; otherwise the run counts as a success.
            val values = statuses.values

            for (status in values) {
                if (status == LifecycleState.RETRY) {
                    return ListenableWorker.Result.retry()
                }
            }

            return ListenableWorker.Result.success()
        }
    }
}
