/*
 * Gives one class several callback roles: component factory, task continuation, failure listener,
 * value mapper and consumer. The integer variant fixed at construction picks the behaviour, so one
 * type serves many registrations. The companion runs one HTTP request on a per-call copy of a
 * shared client. It records into the caller's attempts list and registers the call with the
 * request's deadline tag so it can be cancelled. The response becomes a code, a body string and a
 * case-insensitive header map, and the deadline is checked before, during and after reading.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package app.crashlytics.components

import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import I0.I_2
import I0.k0_2
import Q0.p_2
import okio.BufferedSource
import okhttp3.internal.readBomAsCharset
import android.util.Log
import app.ops.LambdaAdapter
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.concurrent.ExecutorsRegistrar
import g3.M_2
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Collections
import java.util.TreeSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledExecutorService
import l0.U
import app.tracking.TrackingClient
import app.tracking.TrackingHttpResponse
import app.tracking.TimedSourceWrapper
import app.tracking.NativeRateLimitInterceptor
import app.tracking.TimingListener
import app.tracking.RequestDeadline
import javax.net.ssl.SSLSocketFactory

/**
 * Shared implementation of several callbacks; [variant] selects the behaviour.
 */
class CrashlyticsDispatcher(@JvmField val variant: Int) :
  D3.g_2,
  d4.a_2,
  D3.f_2,
  OnFailureListener,
  f3.e_2,
  o0.f_2,
  Continuation<Any?, Any?> {

  /**
   * Discards the first argument and keeps only the variant.
   */
  constructor(ignored: Any?, variant: Int) : this(variant)

  private fun onConnectorReady(handle: d4.b_2) {
  }

  override fun a(registrar: ComponentRegistrar): List<*> {
    return registrar.getComponents()
  }

  override fun accept(value: Any?) {
    // Any variant other than 16 treats the value as an ExecutorService and shuts it down; a value
    // of another type throws ClassCastException.
    when (variant) {
      16 -> {
        // Only fails when the field is not set.
        (value as k0_2).b.javaClass
        return
      }
      else -> (value as ExecutorService).shutdown()
    }
  }

  override fun apply(value: Any?): Any? {
    when (variant) {
      12 -> return M_2.w((value as J0.i_2).j)
      14 -> {
        val info = value as p_2
        return info.javaClass.getSimpleName()
      }
      // Passes a new dispatcher of variant 17, whose apply reads the c field of a U value.
      15 -> return M_2.n(g3.s.u((value as I_2).r().b, CrashlyticsDispatcher(17)))
      17 -> return (value as U).c
      // Variant 21 and the default branch both expect an n1.a_2 and differ only in reading field b
      // versus c.
      21 -> return (value as n1.a_2).b
      else -> return (value as n1.a_2).c
    }
  }

  override fun c(handle: d4.b_2) {
    when (variant) {
      5 -> return
      10 -> {
        // The message is built and written only when the tag is loggable at debug level.
        if (Log.isLoggable(TAG, Log.DEBUG)) {
          Log.d(TAG, "AnalyticsConnector now available.", null)
        }
        handle.get().javaClass
        throw ClassCastException()
      }
      else -> {
        handle.get().javaClass
        throw ClassCastException()
      }
    }
  }

  override fun create(container: D3.d_2): Any? {
    return when (variant) {
      // Variants 6, 7 and 8 read the registrar's a, c and b suppliers respectively; every other
      // variant returns the E3.m_2 singleton.
      6 -> ExecutorsRegistrar.a.get() as ScheduledExecutorService
      7 -> ExecutorsRegistrar.c.get() as ScheduledExecutorService
      8 -> ExecutorsRegistrar.b.get() as ScheduledExecutorService
      else -> {
        // Reading the field makes sure the registrar's executors are initialised.
        val backgroundExecutor: D3.q_2 = ExecutorsRegistrar.a
        E3.m_2.INSTANCE
      }
    }
  }

  override fun onFailure(err: Exception) {
    // Logs at error level and does not rethrow, so the failure ends here.
    Log.e(TAG, "Error fetching settings.", err)
  }

  /**
   * Returns true only when the task succeeded; a report file that cannot be deleted is logged but
   * still counts as success.
   */
  override fun then(completedTask: Task<Any?>): Any? {
    var wasSuccessful = true
    if (completedTask.isSuccessful) {
      // A successful result that is not a J3.b_2 throws ClassCastException here.
      val reportData = completedTask.result as J3.b_2
      val logger = G3.c_2.a
      logger.b(
        "Crashlytics report successfully enqueued to DataTransport: " +
          reportData.b
      )
      val reportFile: File = reportData.c

      if (reportFile.delete()) {
        logger.b("Deleted report file: " + reportFile.getPath())
      } else {
        logger.f(
          "Crashlytics could not delete report file: " + reportFile.getPath(),
          null
        )
      }
    } else {
      Log.w(
        TAG, "Crashlytics report could not be enqueued to DataTransport",
        completedTask.exception
      )
      wasSuccessful = false
    }
    return wasSuccessful
  }

  companion object {
    private const val TAG = "FirebaseCrashlytics"

    /**
     * Precondition: the request must carry a RequestDeadline tag, or the !! below throws
     * NullPointerException before any network work.
     */
    @JvmStatic
    internal fun executeSettingsRequest(
      request: Request,
      attempts: ArrayList<Any?>
    ): TrackingHttpResponse {
      val requestBody: RequestBody? = request.body
      // A request without a body, such as a GET, stays bodyless; otherwise the body is wrapped
      // with an adapter holding the attempts list.
      val countingBody: TimedSourceWrapper? = if (requestBody == null) {
        null
      } else {
        TimedSourceWrapper(requestBody, LambdaAdapter(attempts, 12))
      }

      val builder = request.newBuilder()
      // Rebuilding with the same method is what swaps the wrapped body into the sent request.
      builder.method(request.method, countingBody)

      val httpRequest = builder.build()

      val policy = request.tag(RequestDeadline::class.java)!!
      val activeCalls = policy.calls
      // Fails fast, before building a client, when the deadline has already passed.
      policy.throwIfTimedOut()

      // Copy of the shared client with this request's timeout, interceptor and event listener.
      val baseClient = TrackingClient.defaultClient
      val clientBuilder = OkHttpClient.Builder()
      clientBuilder.dispatcher = baseClient.dispatcher
      clientBuilder.connectionPool = baseClient.connectionPool
      clientBuilder.interceptors.addAll(baseClient.interceptors)
      val networkInterceptors = clientBuilder.networkInterceptors
      networkInterceptors.addAll(baseClient.networkInterceptors)
      clientBuilder.eventListenerFactory = baseClient.eventListenerFactory
      clientBuilder.retryOnConnectionFailure = baseClient.retryOnConnectionFailure
      clientBuilder.authenticator = baseClient.authenticator
      clientBuilder.followRedirects = baseClient.followRedirects
      clientBuilder.followSslRedirects = baseClient.followSslRedirects
      clientBuilder.cookieJar = baseClient.cookieJar
      clientBuilder.cache = baseClient.cache
      clientBuilder.dns = baseClient.dns
      clientBuilder.proxy = baseClient.proxy
      clientBuilder.proxySelector = baseClient.proxySelector
      clientBuilder.proxyAuthenticator = baseClient.proxyAuthenticator
      clientBuilder.socketFactory = baseClient.socketFactory
      // Read through the reflection extension at the end of this file.
      clientBuilder.sslSocketFactoryOrNull = baseClient.sslSocketFactoryOrNull
      clientBuilder.x509TrustManagerOrNull = baseClient.x509TrustManager
      clientBuilder.connectionSpecs = baseClient.connectionSpecs
      clientBuilder.protocols = baseClient.protocols
      clientBuilder.hostnameVerifier = baseClient.hostnameVerifier
      clientBuilder.certificatePinner = baseClient.certificatePinner
      clientBuilder.certificateChainCleaner = baseClient.certificateChainCleaner
      clientBuilder.callTimeout = baseClient.callTimeoutMillis
      clientBuilder.connectTimeout = baseClient.connectTimeoutMillis
      clientBuilder.readTimeout = baseClient.readTimeoutMillis
      clientBuilder.writeTimeout = baseClient.writeTimeoutMillis
      clientBuilder.pingInterval = baseClient.pingIntervalMillis
      clientBuilder.minWebSocketMessageToCompress = baseClient.minWebSocketMessageToCompress
      clientBuilder.routeDatabase = baseClient.routeDatabase
      val remaining = policy.remainingMillis()
      // Clamps a non-positive remainder to 1 ms, e.g. -5 becomes 1, because a zero call timeout
      // would mean no timeout in OkHttp.
      val timeout = Duration.ofMillis(if (remaining < 1L) 1L else remaining)
      // Replaces the callTimeout copied above with the policy's remaining time; the event listener
      // is likewise replaced below by the recording listener.
      clientBuilder.callTimeout(timeout)
      // Added after the copied network interceptors, so it runs last among them.
      networkInterceptors.add(NativeRateLimitInterceptor())
      val eventListener = TimingListener(attempts)
      clientBuilder.eventListener(eventListener)
      val client = clientBuilder.build()

      val call = client.newCall(httpRequest)
      // Registration lets the deadline cancel this call while it is in flight; the finally block
      // deregisters it.
      activeCalls.add(call)
      // Rechecks after registering, covering a deadline that expired between the first check and
      // now.
      if (policy.timedOut.get() || policy.remainingMillis() <= 0L) {
        call.cancel()
        activeCalls.remove(call)
        policy.throwIfTimedOut()
      }
      try {
        val response = call.execute()
        // use closes the response on every path, including the size and deadline exceptions.
        return response.use {
          var bodyString: String? = null
          val body = response.body
          if (body != null) {
            if (policy.usePolicyTimeout) {
              // Bodies larger than 262144 bytes are rejected.
              if (body.contentLength() > 262144L) {
                call.cancel()
                throw IOException("policy_response_too_large")
              }
              val buffer = Buffer()
              val source: BufferedSource = body.source()
              while (true) {
                policy.throwIfTimedOut()
                // Reads at most 8192 bytes per step and never more than one byte past the limit:
                // at 262140 buffered it asks for min(8192, 5) = 5, reaching 262145, which the next
                // check rejects.
                if (source.read(buffer, Math.min(8192L, 262145L - buffer.size)) == -1L) {
                  break
                }
                if (buffer.size > 262144L) {
                  call.cancel()
                  throw IOException("policy_response_too_large")
                }
              }
              val contentType = body.contentType()
              // Falls back to UTF-8 when there is no content type or it names no charset.
              val charset = contentType?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
              bodyString = buffer.readString(charset)
            } else {
              val source: BufferedSource = body.source()
              bodyString = source.use {
                val contentType = body.contentType()
                val charset = contentType?.charset(null) ?: Charsets.UTF_8
                // A byte-order mark in the body overrides the declared charset.
                source.readString(source.readBomAsCharset(charset))
              }
            }
          }
          // A missing body yields an empty string, not null.
          val responseBody = bodyString ?: ""
          // A response that finished reading after the deadline is discarded.
          policy.throwIfTimedOut()
          val code = response.code
          val headers = response.headers
          // Case-insensitive, so names differing only in case become one key; a null value from
          // response.header is stored as an empty string.
          val names = TreeSet<String>(String.CASE_INSENSITIVE_ORDER)
          val size = headers.size
          for (i in 0 until size) {
            names.add(headers.name(i))
          }
          val headerNames: Set<String> = Collections.unmodifiableSet(names)
          // response.header returns the last value for a name, so repeated headers collapse to one
          // value.
          val headerMap = headerNames.associateWith { response.header(it) ?: "" }
          TrackingHttpResponse(code, responseBody, headerMap, null)
        }
      } finally {
        // Runs on success and on every exception, so the deadline's call set never keeps a
        // finished call.
        activeCalls.remove(call)
      }
    }
  }
}

// OkHttp 4.12 keeps this field private to OkHttpClient: read by reflection.
private val OkHttpClient.sslSocketFactoryOrNull: SSLSocketFactory?
  get() = OkHttpClient::class.java.getDeclaredField("sslSocketFactoryOrNull").apply { isAccessible = true }.get(this) as SSLSocketFactory?
