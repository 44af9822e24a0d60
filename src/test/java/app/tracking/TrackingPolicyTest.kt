/*
 * Tests fetching the tracking policy over the channel, and the RequestGate rules that limit and
 * delay uploads. The policy tests use a running BackendServer: the first call fetches, the second
 * revalidates and gets 304, and the third falls back to the cached version once the server is
 * stopped. The gate tests work on the tracking database directly with a hand-built session, and
 * the installation id keeps each test's rows apart. releaseBuild clears UrlSanitizer.debugOverride
 * after every test, so a forced release setting does not carry over.
 */
package app.tracking

import android.content.Context
import android.os.SystemClock
import app.tracking.TrackingStorageTest.Companion.call
import app.tracking.status.TrackingStatusReporter
import app.tracking.storage.TrackingStorageHelper
import backend.BackendServer
import com.pelnetec.pelnetec_mobile.HostSupport
import com.pelnetec.pelnetec_mobile.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 6: the tracking policy from the backend, and the request gate and retry rules. */
@RunWith(RobolectricTestRunner::class)
class TrackingPolicyTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun boot() = HostSupport.boot(app)

    @After
    fun releaseBuild() {
        UrlSanitizer.debugOverride = null
    }

    @Test
    fun policyIsFetchedThenAnsweredFromCacheAfter304ThenFromCacheWhenTheServerIsGone() {
        // The manifest's debug build allows the loopback origin of the backend stand-in.
        val server = BackendServer().start()
        // The served policy carries version 7 and an upload backoff. The reply exposes the version
        // and the server's ETag.
        server.setPolicy("{\"policyVersion\": 7, \"upload\": {\"backoffInitialMs\": 2000}}")
        val session = server.issueSession("t-1", "e-1")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val args = mapOf("tenantId" to "t-1", "apiBaseUrl" to server.url(), "employeeId" to "e-1",
            "accessToken" to session.accessToken, "operationId" to "op-1", "budgetMs" to 5000)
        // The shared call helper answers ["ok", map], so index 1 is the reply map.
        val fetched = call(activity, "trackingPolicy", args)[1] as Map<*, *>
        assertEquals(listOf("fetched", 7L, server.policyEtag()), listOf(fetched["outcome"], fetched["policyVersion"], fetched["etag"]))
        val cached = call(activity, "trackingPolicy", args)[1] as Map<*, *>
        assertEquals(listOf("cached", 7L), listOf(cached["outcome"], cached["policyVersion"]))
        // The cached answer comes from a conditional GET that the server answers with 304, the
        // last logged request.
        assertEquals("GET /tracking/native-policy -> 304", server.requests().last())
        server.stop()
        val offline = call(activity, "trackingPolicy", args)[1] as Map<*, *>
        // With the server gone, the outcome is network_failure, yet the cached version 7 is still
        // reported.
        assertEquals(listOf("network_failure", 7L), listOf(offline["outcome"], offline["policyVersion"]))
    }

    @Test
    fun aReleaseBuildRefusesTheLoopbackOrigin() {
        // Forcing release behaviour makes the loopback origin unacceptable.
        UrlSanitizer.debugOverride = false
        val server = HostSupport.backend()
        val session = server.issueSession("t-2", "e-2")
        val before = server.requests().size
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val reply = call(activity, "trackingPolicy", mapOf("tenantId" to "t-2", "apiBaseUrl" to server.url(),
            "employeeId" to "e-2", "accessToken" to session.accessToken))[1] as Map<*, *>
        // Defaults with version 0 come back, and the equal request count shows nothing was sent.
        assertEquals(listOf("defaults", 0L), listOf(reply["outcome"], reply["policyVersion"]))
        assertEquals(before, server.requests().size)
    }

    @Test
    fun requestSlotsKeepThePerMinuteLimit() {
        val db = NativeCredentials.getDatabase(app)
        val session = session("i-gate")
        // With a limit of 2 per minute, the first two reservations return 0, meaning the slot is
        // taken now.
        assertEquals(0L, RequestGate.reserveRequestSlot(db, session, 2, true))
        assertEquals(0L, RequestGate.reserveRequestSlot(db, session, 2, true))
        // Full: the answer is when the earliest slot frees, and nothing is reserved.
        val freeAt = RequestGate.reserveRequestSlot(db, session, 2, true)
        // The free time lies within the next 60 s on the elapsed-realtime clock.
        assertTrue(freeAt > SystemClock.elapsedRealtime() && freeAt <= SystemClock.elapsedRealtime() + 60_000)
        // Only two reservation rows exist for the installation, so the refused third call stored
        // nothing.
        db.readableDatabase.rawQuery("SELECT COUNT(*) FROM kf_tracking_request_reservations WHERE installation_id = 'i-gate'", null).use {
            it.moveToFirst()
            assertEquals(2, it.getInt(0))
        }
    }

    @Test
    fun retryAfterHoldsUploadsAndNeitherBackoffNorASuccessCutsItShort() {
        val db = NativeCredentials.getDatabase(app)
        val session = session("i-retry")
        val owner = session.toKey()
        val policy = NativeTrackingPolicy()
        val stamp = TrackingStorageHelper.ownerStamp(db, owner)
        // A 429 carrying retryAfterSeconds 120 counts one failure and records the timing source as
        // server.
        RequestGate.applyRetryPolicy(db, owner, policy.upload, TrackingHttpResponse(429, "{\"retryAfterSeconds\": 120}"), false, stamp)
        val state = TrackingStorageHelper.readOwnerState(db, owner)
        assertEquals(listOf(1, "server"), listOf(state.getInt("failureCount"), state.getJSONObject("retryTiming").getString("source")))
        val holdUntil = RequestGate.nextRetryAtElapsedMs(db, session, policy, stamp) - SystemClock.elapsedRealtime()
        // The hold is measured from now, so the 119 000 to 120 000 ms range allows for the time
        // spent since it was stored.
        assertTrue(holdUntil in 119_000..120_000)
        // While held, no upload may be requested, even with an empty list.
        assertFalse(RequestGate.canRequestUpload(db, session, emptyList(), policy, stamp))
        // A shorter ordinary backoff counts the failure but keeps the server's wait.
        RequestGate.applyRetryPolicy(db, owner, policy.upload, TrackingHttpResponse(503, ""), false, stamp)
        val failed = TrackingStorageHelper.readOwnerState(db, owner)
        // The 503 raises the count to 2, and the source stays server.
        assertEquals(listOf(2, "server"), listOf(failed.getInt("failureCount"), failed.getJSONObject("retryTiming").getString("source")))
        // A success resets the count; the wait still stands.
        RequestGate.applyRetryPolicy(db, owner, policy.upload, TrackingHttpResponse(200, "{}"), true, stamp)
        assertEquals(0, TrackingStorageHelper.readOwnerState(db, owner).getInt("failureCount"))
        assertFalse(RequestGate.canRequestUpload(db, session, emptyList(), policy, stamp))
    }

    @Test
    fun anUploadBlockHoldsOnlyForTheCredentialItWasRecordedFor() {
        val db = NativeCredentials.getDatabase(app)
        val session = session("i-block")
        // Records a block tied to the fingerprint of this session's credential.
        TrackingStorageHelper.updateOwnerState(db, session.toKey()) {
            put("uploadBlockedReason", "authentication_rejected").put("uploadBlockedCredential", TrackingStatusReporter.credentialFingerprint(session))
        }
        assertTrue(RequestGate.isUploadBlocked(db, session))
        // A copy with new tokens has another fingerprint, so the same owner is no longer blocked.
        assertFalse(RequestGate.isUploadBlocked(db, session.copy(accessToken = "a-2", refreshToken = "r-2")))
    }

    /**
     * Tenant t-1, employee e-1 and fixed tokens. Only the installation id differs between tests.
     */
    private fun session(installationId: String) = NativeTrackingSession("att-1", "t-1", "e-1", "", "https://api.service.example",
        "a-1", "r-1", "{}", installationId, false, null, null, null, emptyList())
}
