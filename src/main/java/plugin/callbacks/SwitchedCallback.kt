/*
 * Packs many unrelated one-argument callbacks into one Function1 class. caseIndex picks the
 * branch, and capturedA and capturedB carry that branch's two captured values, which are cast back
 * to their expected types on every call. Most branches also cast p1, so a wrong argument or
 * captured type fails with ClassCastException. The branches cover replies about in-app updates,
 * edits to tracking JSON records, export writing, and handing work to camera, coroutine, work and
 * database helpers. Most branches return Unit; case 2 returns a Boolean, and cases 10 to 15 and 22
 * return whatever their helper returns.
 */
package plugin.callbacks

import android.app.Activity
import android.content.IntentSender
import android.util.JsonWriter
import android.util.Log
import androidx.camera.camera2.adapter.CoroutineAdaptersKt
import androidx.camera.camera2.compat.EvCompImpl
import androidx.camera.camera2.compat.`EvCompImpl$applyAsync$3`
import androidx.camera.camera2.impl.State3AControl
import androidx.camera.camera2.impl.UseCaseManager
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.internal.StreamSpecsCalculatorImpl
import app.json.JsonMutator
import app.scanner.JobState
import app.tracking.timing.JsonTimingHelper
import app.tracking.DeadlineAlarm
import app.tracking.TrackingDatabase
import app.tracking.writeJsonValue
import io.flutter.plugin.common.MethodChannel
import java.math.BigInteger
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Single-argument callback whose behaviour is chosen by [caseIndex];
 * [capturedA] and [capturedB] hold the values captured for that case.
 */
class SwitchedCallback(
    val caseIndex: Int,
    val capturedA: Any?,
    val capturedB: Any?,
) : Function1<Any?, Any?> {

    /**
     * The captured values are not checked when the object is built, so a mismatch between
     * caseIndex and the captured types only shows up here, on the first invoke.
     */
    override operator fun invoke(p1: Any?): Any? {
        return when (caseIndex) {
            0 -> {
                val `this$0` = capturedA as UpdateResultListener
                val `$activity` = capturedB as Activity
                p1 as a3.a_2
                // The flow continues only when p1.c equals 3 and the listener's updateType equals
                // 1; any other combination returns Unit and does nothing.
                if (p1.c != 3) return Unit
                if (`this$0`.updateType != 1) return Unit
                try {
                    // The call runs only when the listener's starter is non-null. The starter
                    // value itself is not passed on; the call receives p1, the activity and
                    // a3.m_2.a(1).
                    `this$0`.starter?.let {
                        a3.e_2.c(p1, `$activity`, a3.m_2.a(1))
                    }
                } catch (e1: IntentSender.SendIntentException) {
                    // A failure to start is logged, not rethrown, so the caller still gets Unit.
                    Log.e("in_app_update", "Could not start update flow", e1)
                }
                Unit
            }

            1 -> {
                val `this$0` = capturedA as UpdateResultListener
                val `$result` = capturedB as MethodChannel.Result
                p1 as a3.a_2
                // updateInfo is stored before replying, so calls on the listener that come after
                // this reply can use the same p1.
                `this$0`.updateInfo = p1
                `$result`.success(
                    mapOf(
                        "updateAvailability" to p1.c,
                        "immediateAllowed" to (p1.b(a3.m_2.a(1)) != null),
                        "immediateAllowedPreconditions" to p1.a(a3.m_2.a(1)).map { it }.toList(),
                        "flexibleAllowed" to (p1.b(a3.m_2.a(0)) != null),
                        "flexibleAllowedPreconditions" to p1.a(a3.m_2.a(0)).map { it }.toList(),
                        "availableVersionCode" to p1.b,
                        "installStatus" to p1.d,
                        "packageName" to p1.a,
                        "clientVersionStalenessDays" to p1.e,
                        "updatePriority" to p1.f,
                    )
                )
                Unit
            }

            2 -> {
                val `$job` = capturedA as JSONObject
                val `$jobId` = capturedB as String
                p1 as String
                // Returns true only when the entry under key p1 exists and its jobId equals
                // $jobId. A missing entry gives null, which never equals the non-null $jobId, so
                // the result is false.
                `$job`.optJSONObject(p1)?.optString("jobId") == `$jobId`
            }

            3 -> {
                val `$callback` = capturedA as Function1<Int, Unit>
                val `$javaJobState` = capturedB as JobState
                p1 as Int?
                val result = if (`$javaJobState`.pendingJob != null) 2 else p1
                // A pending job always reports 2, whatever p1 is. With no pending job, p1 is
                // passed on as it is, and a null p1 throws NullPointerException at the !!.
                `$callback`.invoke(result!!)
                Unit
            }

            4 -> {
                val `$operation` = capturedA as String
                val `$error` = capturedB as Exception
                p1 as JSONObject
                val current = p1.optLong("storageFailureCount")
                // optLong gives 0 for a missing key, so the first failure stores 1. The clamp
                // keeps the +1 from overflowing: a stored Long.MAX_VALUE is lowered to MAX_VALUE -
                // 1 and written back as MAX_VALUE.
                val safeCurrent = if (current > Long.MAX_VALUE - 1L) Long.MAX_VALUE - 1L else current
                p1.put("storageFailureCount", safeCurrent + 1L)
                    .put("lastStorageOperation", `$operation`)
                    .put("lastStorageError", `$error`.javaClass.simpleName)
                Unit
            }

            5 -> {
                val `this$0` = capturedA as TrackingDatabase
                val `$retryTiming` = capturedB as Ref.ObjectRef<Any?>
                p1 as JSONObject
                var retryTiming = p1.optJSONObject("retryTiming")
                if (retryTiming == null && p1.has("retryAtMs")) {
                    // This migrates a legacy absolute "retryAtMs" into a relative delay. The
                    // subtraction uses BigInteger, so it cannot overflow, and negative results are
                    // clamped to zero. For example, retryAtMs 10000 with the clock at 4000 gives
                    // 6000, and a time already past gives 0.
                    val legacyRetryAtMs = BigInteger(p1.optLong("retryAtMs", 0L).toString())
                    retryTiming = JsonTimingHelper.buildTiming(
                        `this$0`.receipts,
                        legacyRetryAtMs.subtract(
                            BigInteger.valueOf(System.currentTimeMillis()),
                        ).max(BigInteger.ZERO),
                        "legacy_recovery",
                    )
                        .put("certainty", "legacy_time_uncertain")
                    // Removing "retryAtMs" after writing "retryTiming" means a later call on the
                    // same object takes the non-legacy path, so the migration runs only once.
                    p1.put("retryTiming", retryTiming)
                        .put("timingDiagnostic", "retry_legacy_time_uncertain")
                        .remove("retryAtMs")
                }
                // When neither key is present, the ref is left as it was, so the caller keeps its
                // earlier value.
                if (retryTiming != null) {
                    `$retryTiming`.element = JsonTimingHelper.readRetryTiming(
                        retryTiming,
                        `this$0`.receipts,
                        JsonMutator(p1, 7),
                    )
                }
                Unit
            }

            6 -> {
                val `$captureSessionId` = capturedA as String
                val `$elapsedMs` = capturedB as Long
                p1 as JSONObject
                // isNull is true for a missing key or an explicit JSON null. Only the first
                // matching call records the elapsed time, and later calls for the same session
                // keep it.
                if (p1.optString("captureSessionId") == `$captureSessionId`
                    && p1.isNull("timeToFirstFixMs")
                ) {
                    p1.put("timeToFirstFixMs", `$elapsedMs`)
                }
                Unit
            }

            7 -> {
                val `this$0` = capturedA as DeadlineAlarm
                val `$ownerKey` = capturedB as String?
                p1 as JSONObject
                // With no owner key, p1 is logged unchanged. Otherwise put mutates p1 itself and
                // returns it, so the caller's object also gains "ownerKey".
                val payload = if (`$ownerKey` == null) p1 else p1.put("ownerKey", `$ownerKey`)
                `this$0`.logger.invoke(payload)
                Unit
            }

            8 -> {
                val `$isActive` = capturedA as Function0<Boolean>
                val `$writer` = capturedB as JsonWriter
                // Abort the export once it is no longer active or the thread was interrupted.
                if (!`$isActive`.invoke() || Thread.currentThread().isInterrupted) {
                    // The exception unwinds through the caller and stops the export partway.
                    // isInterrupted does not clear the thread's interrupt flag.
                    throw IllegalStateException("measurement_export_cancelled")
                }
                // The cancellation check runs before every value, so it is repeated for each value
                // written, not once per export.
                `$writer`.writeJsonValue(p1)
                Unit
            }

            9 -> {
                val `$totalObservations` = capturedA as Ref.LongRef
                val `$latestFirstFixMs` = capturedB as Ref.ObjectRef<Any?>
                // The counter goes up for every object, even when it has no "timeToFirstFixMs".
                `$totalObservations`.element += 1L
                `$latestFirstFixMs`.element =
                    (p1 as JSONObject).opt("timeToFirstFixMs") ?: JSONObject.NULL
                Unit
            }

            10 -> {
                val `$jobScope` = capturedA as p6.F_2
                val `$it` = capturedB as p6.q_2
                // Cases 10 to 14 only restore the captured types and pass them to a static helper,
                // together with p1 as a nullable Throwable. Whatever the helper returns is
                // returned from invoke.
                CoroutineAdaptersKt.d(`$jobScope`, `$it`, p1 as Throwable?)
            }

            11 -> {
                val `$this$asMonitoredCompletableFuture` = capturedA as z.i_2
                val `$jobScope` = capturedB as p6.F_2
                CoroutineAdaptersKt.f(`$this$asMonitoredCompletableFuture`, `$jobScope`, p1 as Throwable?)
            }

            12 -> {
                val `this$0` = capturedA as EvCompImpl
                val `$completer` = capturedB as `EvCompImpl$applyAsync$3`
                EvCompImpl.a(`this$0`, `$completer`, p1 as Throwable?)
            }

            13 -> {
                val `$tagBundle` = capturedA as List<*>
                val `this$0` = capturedB as State3AControl
                State3AControl.a(`$tagBundle`, `this$0`, p1 as Throwable?)
            }

            14 -> {
                val `this$0` = capturedA as UseCaseManager
                val `$useCaseAttachedHolder` = capturedB as p6.f0
                UseCaseManager.b(`this$0`, `$useCaseAttachedHolder`, p1 as Throwable?)
            }

            15 -> {
                val `$effectsMap` = capturedA as Map<*, *>
                val `$cameraInfoInternal` = capturedB as CameraInfoInternal
                // Unlike the cases before it, p1 must be a UseCase here, not a Throwable.
                StreamSpecsCalculatorImpl.a(`$effectsMap`, `$cameraInfoInternal`, p1 as UseCase)
            }

            16 -> {
                val `$completable` = capturedA as p6.y0_2
                val `$finalEventSink` = capturedB as r6.y_2
                p1 as androidx.work.impl.constraints.ConstraintsState?
                `$completable`.g(null)
                (`$finalEventSink` as r6.x_2).k(p1)
                Unit
            }

            17 -> {
                val `$this$UtilCallbackPoster` = capturedA as q6.d_2
                val `$runnable` = capturedB as k2.c_2
                // This removes $runnable from l's pending callbacks, so a post that has not yet
                // run does not run.
                `$this$UtilCallbackPoster`.l.removeCallbacks(`$runnable`)
                Unit
            }

            18 -> {
                val `$this_createFlow` = capturedA as r2.c_2
                val `$create` = capturedB as r2.a_2
                p1 as Q1.a_2
                // Cases 18 to 21, 24 and the fallback share one shape: p1 and the captured $create
                // go to c on the captured object's b field. Only the captured types differ between
                // them.
                `$this_createFlow`.b.c(p1, `$create`)
                Unit
            }

            19 -> {
                val `$this_createFlow` = capturedA as r2.e_2
                val `$create` = capturedB as r2.d_2
                p1 as Q1.a_2
                `$this_createFlow`.b.c(p1, `$create`)
                Unit
            }

            20 -> {
                val `$this_createFlow` = capturedA as r2.j
                val `$create` = capturedB as r2.h_2
                p1 as Q1.a_2
                `$this_createFlow`.b.c(p1, `$create`)
                Unit
            }

            21 -> {
                val `$this_createFlow` = capturedA as r2.m_2
                val `$create` = capturedB as r2.l_2
                p1 as Q1.a_2
                `$this_createFlow`.b.c(p1, `$create`)
                Unit
            }

            22 -> {
                val `$newState` = capturedA as androidx.work.WorkInfo.State
                val `$id` = capturedB as String
                p1 as Q1.a_2
                // The calls that use indices 1 and 2 line up with the two ? placeholders in order:
                // the state's integer code first, then the id.
                val statement = p1.X("UPDATE workspec SET state=? WHERE id=?")
                try {
                    statement.d(1, androidx.work.impl.model.WorkTypeConverters.stateToInt(`$newState`).toLong())
                    statement.u(2, `$id`)
                    statement.T()
                    // This is the last expression of try, so its result is what invoke returns for
                    // case 22. The finally block closes the statement even if binding or execution
                    // throws.
                    app.tracking.storage.TrackingStorageHelper.changes(p1)
                } finally {
                    statement.close()
                }
            }

            23 -> {
                val `$output` = capturedA as androidx.work.Data
                val `$workSpecId` = capturedB as String
                p1 as Q1.a_2
                val statement = p1.X("UPDATE workspec SET output=? WHERE id=?")
                try {
                    // Unlike case 22, this call takes the value first and the index second. Index
                    // 1 is the output bytes and index 2 is the id.
                    statement.e(androidx.work.Data.toByteArrayInternalV1(`$output`), 1)
                    statement.u(2, `$workSpecId`)
                    statement.T()
                } finally {
                    statement.close()
                }
                Unit
            }

            24 -> {
                val `$this_createFlow` = capturedA as r2.w
                val `$create` = capturedB as r2.r_2
                p1 as Q1.a_2
                `$this_createFlow`.b.c(p1, `$create`)
                Unit
            }

            else -> {
                // Every caseIndex not listed above, including negative ones and those above 24,
                // lands here. Any such index must therefore come with captured values of these two
                // types.
                val `$this_createFlow` = capturedA as r2.z_2
                val `$create` = capturedB as r2.y_2
                p1 as Q1.a_2
                `$this_createFlow`.b.c(p1, `$create`)
                Unit
            }
        }
    }
}
