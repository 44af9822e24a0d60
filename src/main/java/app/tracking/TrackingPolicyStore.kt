/*
 * Keeps one tenant's tracking policy in memory and in a cache file for each origin and tenant, and
 * refreshes it from the server on demand. Callers go through resolvePolicy, which under a lock
 * either returns the current snapshot or joins or starts a single background fetch, then waits on
 * that fetch's future for up to its timeout. performFetch runs on the shared executor and sends a
 * conditional request with the cached ETag. It writes the result to disk through saveToCache and
 * publishes it only if its fetch is still the in-flight one. A caller timeout or abortPending can
 * end a fetch early; each completes the waiting future with a timed-out copy, and replaces
 * currentPolicy when the fetch is still the in-flight one.
 */
package app.tracking

import android.content.Context
import android.util.AtomicFile
import app.tracking.health.HealthUtils
import util.TrackingUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

internal class TrackingPolicyStore(
    context: Context,
    private val apiRoot: String,
    private val tenantId: String
) {
    private val configStore = TrackingClient(context)
    private val clock: () -> Long = System::currentTimeMillis
    private val defaultPolicy = NativeTrackingPolicy(
        client = ClientInfo(currentVersion = HealthUtils.getVersionCodeLong(context))
    )
    /**
     * The file name is the hex SHA-256 of apiRoot and tenantId joined by a newline, so each origin
     * and tenant pair gets its own 64-character name; changing the join or the trimming of the
     * root would leave existing caches unread.
     */
    private val cacheFile = File(
        context.noBackupFilesDir,
        "tracking-policy/${MessageDigest.getInstance("SHA-256").digest("$apiRoot\n$tenantId".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }}.json"
    )
    private val lock = Any()
    private val fileLock = ReentrantLock()
    /**
     * This holds the highest minVersion already requested, and it is saved with the cache, so a
     * later request for that version or a lower one returns the current snapshot without another
     * fetch.
     */
    @Volatile private var attemptedHintVersion = 0L
    /**
     * Property initializers run in declaration order, so attemptedHintVersion is already 0 here
     * and loadCachedPolicy can overwrite it; cacheFile and defaultPolicy must also stay declared
     * above this line.
     */
    @Volatile @JvmField internal var currentPolicy = loadCachedPolicy()
    /**
     * This is guarded by lock, and at most one fetch is tracked at a time; every caller that
     * arrives during it shares its future.
     */
    private var inFlight: PendingFetch? = null

    internal companion object {
        @Volatile
        var sharedInstance: Pair<String, TrackingPolicyStore>? = null
        private val requestMap = ConcurrentHashMap<Credentials, ReentrantLock>()
        private val executor = Executors.newCachedThreadPool(
            NamedThreadFactory(2)
        )

        /** One store per process, for the last origin and tenant asked for. */
        fun forCredential(context: Context, apiBaseUrl: String, tenantId: String): TrackingPolicyStore {
            // A root with and without a trailing slash maps to the same store, matching the check
            // in resolvePolicy.
            val root = apiBaseUrl.trimEnd('/')
            synchronized(this) {
                // Asking for another origin or tenant replaces the shared instance, but the
                // earlier store stays usable by anyone still holding it.
                sharedInstance?.takeIf { it.first == "$root\n$tenantId" }?.let { return it.second }
                return TrackingPolicyStore(context.applicationContext, root, tenantId).also { sharedInstance = "$root\n$tenantId" to it }
            }
        }

        fun forCredential(context: Context, record: NativeTrackingSession): TrackingPolicyStore =
            forCredential(context, record.apiBaseUrl, record.tenantId)
    }

    private data class PendingFetch(
        val future: CompletableFuture<NativePolicySnapshot> = CompletableFuture(),
        val deadline: RequestDeadline
    ) {
        /**
         * These labels are supplied by callers, and abortPending cancels the fetch only when its
         * label is in this set.
         */
        val hints = mutableSetOf<String>()
    }

    fun resolvePolicy(
        request: PolicyRequestContext,
        minVersion: Long? = null,
        timeoutMs: Long = 5000L,
        hint: String? = null,
        probe: () -> Boolean = { false }
    ): NativePolicySnapshot {
        // The request must target this store's tenant and trimmed root, or an
        // IllegalArgumentException is thrown.
        require(request.tenantId == tenantId)
        require(request.apiBaseUrl.trimEnd('/') == apiRoot)
        // A non-positive timeout returns the cached state marked policy_timeout and starts no
        // fetch.
        if (timeoutMs <= 0) return currentPolicy.copy(policyFetchOutcome = "policy_timeout")
        val pending = synchronized(lock) {
            if (probe()) {
                return currentPolicy.copy(policyFetchOutcome = "policy_timeout")
            }
            // Example: with cached policyVersion 7, minVersion 5 returns at once, and minVersion 9
            // records 9 and fetches; a second call for 9 then returns at once even if the fetch
            // only brought 8.
            if (minVersion != null && (minVersion <= currentPolicy.policy.policyVersion || minVersion <= attemptedHintVersion)) {
                return currentPolicy
            }
            if (minVersion != null) attemptedHintVersion = maxOf(attemptedHintVersion, minVersion)
            // An in-flight fetch is reused only while its deadline has time left. An expired one
            // is failed and its waiters are released before a replacement starts, and the
            // replacement's deadline is capped at 5000 ms even if timeoutMs is 20000.
            val current = inFlight?.takeIf { it.deadline.remainingMillis() > 0 }
                ?: run {
                    inFlight?.deadline?.fail("policy_timeout")
                    inFlight?.future?.complete(currentPolicy.copy(policyFetchOutcome = "policy_timeout"))
                    PendingFetch(deadline = RequestDeadline(timeoutMs.coerceAtMost(5000L), true)).also {
                        inFlight = it
                        // The fetch is queued while the lock is held, so inFlight is set before
                        // performFetch can compare against it.
                        executor.execute { performFetch(request, it) }
                    }
                }
            if (hint != null) current.hints += hint
            current
        }
        return try {
            // The wait is the smaller of timeoutMs and the time left on the deadline, for example
            // 1200 ms when 3000 is asked and 1200 remain, but never below 1 ms.
            pending.future.get(
                maxOf(1L, timeoutMs.coerceAtMost(pending.deadline.remainingMillis())),
                TimeUnit.MILLISECONDS
            )
        } catch (error: TimeoutException) {
            // The caller that times out fails the shared fetch for everyone. Completing a future
            // that performFetch already completed has no effect, because CompletableFuture keeps
            // only the first value.
            pending.deadline.fail("policy_timeout")
            synchronized(lock) {
                if (inFlight === pending) {
                    inFlight = null
                    currentPolicy = currentPolicy.copy(
                        policyFetchOutcome = "policy_timeout",
                        lastPolicyCheckAtMs = clock()
                    )
                }
                pending.future.complete(currentPolicy.copy(
                    policyFetchOutcome = "policy_timeout"
                ))
            }
            currentPolicy.copy(
                policyFetchOutcome = "policy_timeout"
            )
        } catch (error: InterruptedException) {
            // The interrupt flag is restored so that code further up the stack still sees it.
            Thread.currentThread().interrupt()
            currentPolicy.copy(policyFetchOutcome = "policy_cancelled")
        } catch (error: Exception) {
            // Any other failure while waiting reports network_failure with the cached policy.
            currentPolicy.copy(policyFetchOutcome = "network_failure")
        }
    }

    internal fun abortPending(hint: String) {
        synchronized(lock) {
            val pending = inFlight ?: return
            // Only a fetch tagged with this hint is aborted, and an untagged or differently tagged
            // fetch keeps running.
            if (hint !in pending.hints) return
            pending.deadline.fail("policy_timeout")
            currentPolicy = currentPolicy.copy(
                policyFetchOutcome = "policy_timeout",
                lastPolicyCheckAtMs = clock()
            )
            // The future gets the updated currentPolicy itself, which now carries policy_timeout.
            pending.future.complete(currentPolicy)
            if (inFlight === pending) inFlight = null
        }
    }

    // GET with the cached ETag; a 304 keeps the cached document, a 200 is parsed and cached.
    private fun performFetch(request: PolicyRequestContext, pending: PendingFetch) {
        val result = try {
            val previous = currentPolicy
            // The ETag is sent only when a cached document exists, since a 304 is useful only if
            // there is a cached body to keep.
            val response = configStore.fetchPolicy(request, previous.etag.takeIf { previous.document != null }, pending.deadline)
            val snapshot = when {
                // A 304 reuses the previous snapshot and changes only the check time and the
                // outcome.
                response.code == 304 && previous.document != null ->
                    previous.copy(lastPolicyCheckAtMs = clock(), policyFetchOutcome = "cached")
                response.isSuccess -> NativePolicySnapshot(
                    NativeTrackingPolicyParser.parse(response.bodyText),
                    response.bodyText,
                    response.header("ETag"),
                    clock(),
                    "fetched",
                )
                else -> throw IOException("policy_http_${response.code}")
            }
            // The cache is written before the result is published. If the write throws, for
            // example because the cache is too large or the lock timed out, the fetched policy is
            // dropped and a failure snapshot is returned instead.
            saveToCache(snapshot, pending.deadline)
            snapshot
        } catch (error: Exception) {
            currentPolicy.copy(
                policyFetchOutcome = pending.deadline.failureMessage ?: "network_failure",
                lastPolicyCheckAtMs = clock()
            )
        } finally {
            pending.deadline.close()
        }
        synchronized(lock) {
            // A fetch already failed by its deadline leaves the newer state alone.
            if (inFlight === pending) {
                inFlight = null
                currentPolicy = result
            }
            // The future is completed even for a stale fetch so that its waiters stop waiting.
            pending.future.complete(result)
        }
    }

    private fun loadCachedPolicy() = runCatching {
        val root = JSONObject(readCacheFile())
        val document: String? = if (root.isNull("document")) null else root.getString("document")
        val policy = document?.let(NativeTrackingPolicyParser::parse) ?: defaultPolicy
        // The stored version and issuedAt must match the parsed document, or the defaults when the
        // document is null; any mismatch throws, and the store falls back to the defaults.
        require(root.getLong("policyVersion") == policy.policyVersion)
        require((if (root.isNull("issuedAt")) null else root.getString("issuedAt")) == policy.issuedAt)
        // A negative stored value is clamped to 0.
        attemptedHintVersion = maxOf(0L, root.optLong("attemptedHintVersion", 0L))
        NativePolicySnapshot(
            policy = policy,
            document = document,
            etag = if (root.isNull("etag")) null else root.getString("etag"),
            lastPolicyCheckAtMs = if (root.isNull("lastCheckedAtMs")) null else root.getLong("lastCheckedAtMs"),
            policyFetchOutcome = "cached"
        )
    }.getOrElse { error ->
        if (error !is Exception && error !is StackOverflowError && error !is OutOfMemoryError) {
            throw error
        }
        NativePolicySnapshot(
            policy = defaultPolicy,
            policyFetchOutcome = if (error is StackOverflowError || error is OutOfMemoryError) {
                TrackingUtils.outcomeFor(error)
            } else if (error.message == "policy_cache_too_large") {
                "policy_cache_too_large"
            } else {
                "defaults"
            }
        )
    }

    // Reads the cache file, failing once it grows past 1 MiB.
    private fun readCacheFile(): String =
        AtomicFile(cacheFile).openRead().use { input ->
            ByteArrayOutputStream().also { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    // Each read asks for at most 1048577 bytes minus what is already buffered, so
                    // a file of exactly 1048576 bytes is accepted and one more byte raises
                    // policy_cache_too_large.
                    val count = input.read(buffer, 0, minOf(buffer.size, 1048576 + 1 - output.size()))
                    if (count < 0) break
                    output.write(buffer, 0, count)
                    if (output.size() > 1048576) {
                        throw IOException("policy_cache_too_large")
                    }
                }
            }.toString(Charsets.UTF_8.name())
        }

    private fun saveToCache(snapshot: NativePolicySnapshot, deadline: RequestDeadline) {
        val bytes = JSONObject()
            .put("document", snapshot.document ?: JSONObject.NULL)
            .put("etag", snapshot.etag ?: JSONObject.NULL)
            .put("issuedAt", snapshot.policy.issuedAt ?: JSONObject.NULL)
            .put("policyVersion", snapshot.policy.policyVersion)
            .put("lastCheckedAtMs", snapshot.lastPolicyCheckAtMs ?: JSONObject.NULL)
            .put("attemptedHintVersion", attemptedHintVersion)
            .put("outcome", snapshot.policyFetchOutcome)
            .toString()
            .toByteArray(Charsets.UTF_8)
        // Writes use the same 1 MiB cap as readCacheFile, so any file written here can be read
        // back.
        if (bytes.size > 1048576) {
            throw IOException("policy_cache_too_large")
        }
        // The deadline is checked before locking, after locking and after writing; a timeout at
        // the last check triggers failWrite, which keeps the previous file.
        deadline.throwIfTimedOut()
        // The lock wait uses only the time left on the deadline. On failure the message is the
        // deadline's own failure if it has one, otherwise it is chosen by usePolicyTimeout.
        if (!fileLock.tryLock(
                deadline.remainingMillis(),
                TimeUnit.MILLISECONDS
            )
        ) {
            throw IOException(
                deadline.failureMessage ?: if (deadline.usePolicyTimeout) {
                    "policy_timeout"
                } else {
                    "http_operation_timeout"
                }
            )
        }
        try {
            deadline.throwIfTimedOut()
            cacheFile.parentFile?.let {
                // The directory is created on the first write, and if mkdirs fails the write
                // throws policy_cache_directory.
                if (!it.exists() && !it.mkdirs()) throw IOException("policy_cache_directory")
            }
            val atomicFile = AtomicFile(cacheFile)
            val output = atomicFile.startWrite()
            try {
                output.write(bytes)
                deadline.throwIfTimedOut()
                atomicFile.finishWrite(output)
            } catch (error: Exception) {
                atomicFile.failWrite(output)
                throw error
            }
        } finally {
            fileLock.unlock()
        }
    }

}
