/*
 * Drives the native tracking layer through its Dart method channel under Robolectric and checks
 * check-out, queue hand-over, credential refresh and status replies. Before each test, Shift.boot
 * runs on the application context. Each test then builds Shift objects that seed points, run the
 * upload work and expose the server's request log. call launches a fresh MainActivity and polls
 * the main looper until a reply lands. Assertions compare both the channel replies and what was
 * stored, read through CredentialStore and the server's recorded points and check-outs.
 */
package app.tracking

import android.content.Context
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelnetec.pelnetec_mobile.MainActivity
import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckOutTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun boot() = Shift.boot(app)

    /** A Dart call on the tracking channel of the launched activity; waits for its reply. */
    private fun call(method: String, args: Any?): Any? {
        // A new activity is built and set up for every call, so each call goes through a freshly
        // attached engine and channel.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Unit marks that no reply has arrived yet. Null cannot serve, because a successful reply
        // may itself be null, as trackingStatus for another employee is.
        var reply: Any? = Unit
        activity.flutterEngine.dartExecutor.sendFromDart("com.pelnetec.pelnetec_mobile/tracking", MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            // Errors become a string holding the code and details, so an assertion against the
            // expected map fails with the code visible instead of throwing here.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error $errorCode $errorDetails" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Waits up to 60 s of wall time. Each round runs the posted main-looper tasks, then sleeps
        // 50 ms so work on other threads can progress.
        val deadline = System.currentTimeMillis() + 60_000L
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply != Unit) return reply
            Thread.sleep(50)
        }
        // No callback before the deadline fails the test and names the method.
        throw AssertionError("no reply to $method")
    }

    /**
     * Queues a check-out for the shift's attendance record at a fixed position. The reply map
     * holds queued, epoch, generation, lifecycleState and storeNamespace.
     */
    private fun queueCheckout(shift: Shift) =
        call("queueCheckout", mapOf("attendanceRecordId" to shift.record, "lat" to 52.2, "lng" to 21.0)) as Map<*, *>

    @Test
    fun queuedCheckOutIsSentOnceThePointsAreDrained() {
        val shift = Shift(app)
        shift.seedPoints(3)
        // The first check-out of a fresh shift comes back at epoch 1 and generation 1, in
        // checkout_pending, the state that waits until no rows of the owner remain to upload.
        assertEquals(mapOf("queued" to true, "epoch" to 1L, "generation" to 1L, "lifecycleState" to "checkout_pending", "storeNamespace" to null), queueCheckout(shift))
        // The shift is over: the tracking service is told to stop.
        assertEquals(PelneTecTrackingService.ACTION_STOP, shadowOf(app as android.app.Application).nextStartedService.action)
        // One upload run has to flush the three points and then send the check-out.
        assertEquals(WorkInfo.State.SUCCEEDED, shift.runUploads().state)
        assertEquals(3, shift.serverPoints().size)
        assertEquals(listOf(shift.record), shift.serverCheckOuts())
        val requests = shift.requests()
        // The point batch must be logged before the check-out that ends the shift.
        assertTrue(requests.indexOf("POST /locations/batch/v2 -> 200") < requests.indexOf("POST /attendance/check-out -> 200"))
        // After a confirmed check-out with an empty queue, the ledger moves the owner to drained.
        assertEquals("drained", CredentialStore(app).ledger.status(shift.owner))
        // The next shift of the same employee checks out too.
        val next = Shift(app)
        next.seedPoints(1)
        queueCheckout(next)
        assertEquals(WorkInfo.State.SUCCEEDED, next.runUploads().state)
        // The first shift's check-out list is unchanged, so the second run sent only the new
        // record.
        assertEquals(listOf(shift.record), shift.serverCheckOuts())
        assertEquals(listOf(next.record), next.serverCheckOuts())
    }

    @Test
    fun checkOutConfirmedByDartIsTakenUpWithoutSending() {
        val shift = Shift(app)
        val queued = queueCheckout(shift)
        // The confirmation echoes the epoch and generation that the queue reply returned.
        val args = mapOf("attendanceRecordId" to shift.record, "epoch" to queued["epoch"], "generation" to queued["generation"])
        // A ticket of an older epoch confirms nothing.
        assertEquals(mapOf("confirmed" to false, "lifecycleState" to "checkout_pending", "faults" to emptyList<Any>()),
            call("confirmCheckout", args + ("epoch" to 0L)))
        // With the matching epoch, the lifecycle moves to checkout_confirmed.
        assertEquals(mapOf("confirmed" to true, "lifecycleState" to "checkout_confirmed", "faults" to emptyList<Any>()),
            call("confirmCheckout", args))
        // A confirmation from Dart is taken up locally, and no check-out request reaches the
        // server.
        assertTrue(shift.serverCheckOuts().isEmpty())
    }

    @Test
    fun checkOutTheServerRefusesIsNotSentAgain() {
        val shift = Shift(app)
        queueCheckout(shift)
        // The next check-out request fails once with 422 and a refusal error code.
        shift.backend.failNext("/attendance/check-out", 1, 422, "{\"error_code\":\"check_out_refused\"}", null)
        shift.runUploads()
        assertTrue(CredentialStore(app).ledger.isSuspended(shift.owner))
        // The second run finds the owner suspended and returns before sending, so only one
        // check-out request is ever logged.
        shift.runUploads()
        assertEquals(1, shift.requests().count { it.startsWith("POST /attendance/check-out") })
    }

    @Test
    fun signOutHandsTheQueueOver() {
        val shift = Shift(app)
        shift.seedPoints(2)
        // Hand-over reports the two queued points.
        assertEquals(mapOf("pendingPointCount" to 2, "handedOver" to true), call("handOverQueue", null))
        val store = CredentialStore(app)
        // After hand-over the credential read comes back null, yet the owner's storage key stays
        // listed for draining, so the next upload run still flushes both points.
        assertEquals(null, store.readCredentialOrNull(""))
        assertEquals(listOf(shift.owner.toStorageKey()), store.readDrainOwners())
        assertEquals(WorkInfo.State.SUCCEEDED, shift.runUploads().state)
        assertEquals(2, shift.serverPoints().size)
    }

    @Test
    fun tokenRefreshIsStoredAndAnotherOwnersTokenRefused() {
        val shift = Shift(app)
        // A new session for t1/e1, the owner the status test finds running.
        val fresh = shift.backend.issueSession("t1", "e1")
        val args = mapOf("tenantId" to "t1", "employeeId" to "e1", "accessToken" to fresh.accessToken, "refreshToken" to fresh.refreshToken)
        // credentialRevision must equal NativeCredentials.hashTokenCacheEntry over the new token
        // pair.
        assertEquals(mapOf("updated" to true, "reason" to null, "credentialRevision" to NativeCredentials.hashTokenCacheEntry(fresh.accessToken, fresh.refreshToken)),
            call("updateCredentials", args))
        assertEquals(fresh.accessToken, CredentialStore(app).readCredential("")!!.accessToken)
        // The repair run the refresh scheduled uploads with the new token.
        shift.seedPoints(1)
        // Waits for the single work item tagged credential_repair. It must succeed and upload the
        // point seeded after the refresh.
        assertEquals(WorkInfo.State.SUCCEEDED, shift.awaitWork { WorkManager.getInstance(app).getWorkInfosByTag("credential_repair").get().single() }.state)
        assertEquals(1, shift.serverPoints().size)
        val other = shift.backend.issueSession("t1", "e2")
        // Tokens issued to e2 but sent with e1's ids are refused as owner_mismatch, and the stored
        // token stays the fresh one.
        val refused = call("updateCredentials", args + mapOf("accessToken" to other.accessToken, "refreshToken" to other.refreshToken)) as Map<*, *>
        assertEquals(false, refused["updated"])
        assertEquals("owner_mismatch", refused["reason"])
        assertEquals(fresh.accessToken, CredentialStore(app).readCredential("")!!.accessToken)
    }

    @Test
    fun statusAnswersWithWhatIsStored() {
        val shift = Shift(app)
        shift.seedPoints(2)
        val status = call("trackingStatus", mapOf("tenantId" to "t1", "employeeId" to "e1")) as Map<*, *>
        // Status for the running owner returns its stored access token. For another employee, the
        // reply is null.
        assertEquals(true, status["isRunning"])
        assertEquals(shift.tokens.accessToken, status["accessToken"])
        assertEquals(null, call("trackingStatus", mapOf("tenantId" to "t1", "employeeId" to "e2")))
        // queueSnapshot counts the two seeded points as pending.
        assertEquals(2, (call("queueSnapshot", null) as Map<*, *>)["pendingPoints"])
    }
}
