package app.crashlytics.components

import A6.C_2
import A6.E_2
import A6.w
import A6.x_2
import E6.o_2
import I0.I_2
import I0.k0_2
import Q0.p_2
import Q6.u
import a.a_2
import android.util.Log
import callbacks.ListCallback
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
import network.HttpClients
import network.HttpResult
import network.ObservedRequestBody
import network.PolicyInterceptor
import network.RecordingEventListener
import network.RequestPolicy
import s3.q_2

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
   * The first argument is ignored.
   */
  constructor(ignored: Any?, variant: Int) : this(variant)

  private fun onConnectorReady(handle: d4.b_2) {
  }

  override fun a(registrar: ComponentRegistrar): List<*> {
    return registrar.getComponents()
  }

  override fun accept(value: Any?) {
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
      // Passes a variant-17 instance, whose apply returns the c field of a U.
      15 -> return M_2.n(g3.s.u((value as I_2).r().b, CrashlyticsDispatcher(17)))
      17 -> return (value as U).c
      21 -> return (value as n1.a_2).b
      else -> return (value as n1.a_2).c
    }
  }

  override fun c(handle: d4.b_2) {
    when (variant) {
      5 -> return
      10 -> {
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
    Log.e(TAG, "Error fetching settings.", err)
  }

  override fun then(completedTask: Task<Any?>): Any? {
    var wasSuccessful = true
    if (completedTask.isSuccessful) {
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
    // True only when the enqueue succeeded; a report file that cannot be deleted is logged without
    // changing the result.
    return wasSuccessful
  }

  companion object {
    private const val TAG = "FirebaseCrashlytics"

    @JvmStatic
    fun executeSettingsRequest(
      request: q_2,
      requiredStatus: ArrayList<Any?>
    ): HttpResult {
      val authToken: C_2? = request.e as C_2?
      val authHeader: ObservedRequestBody? = if (authToken == null) {
        null
      } else {
        ObservedRequestBody(authToken, ListCallback(requiredStatus, 12))
      }

      val builder = request.k()
      builder.k(request.b as String, authHeader)

      val httpRequest = q_2(builder)

      val policyClass = RequestPolicy::class
      val policy = policyClass.java.cast((request.f as a_2).x(policyClass))!!
      val activeCalls = policy.activeCalls
      policy.checkActive()

      // Copy of the shared client with this request's timeout, interceptor and event listener.
      val baseClient = HttpClients.defaultClient
      val clientBuilder = w()
      clientBuilder.a = baseClient.a
      clientBuilder.b = baseClient.D
      clientBuilder.c.addAll(baseClient.b)
      val networkInterceptors = clientBuilder.d
      networkInterceptors.addAll(baseClient.c)
      clientBuilder.e = baseClient.d
      clientBuilder.f = baseClient.e
      clientBuilder.g = baseClient.f
      clientBuilder.h = baseClient.g
      clientBuilder.i = baseClient.h
      clientBuilder.j_2 = baseClient.i
      clientBuilder.k = baseClient.j_2
      clientBuilder.l = baseClient.k
      clientBuilder.m = baseClient.l
      clientBuilder.n = baseClient.m
      clientBuilder.o = baseClient.n
      clientBuilder.p = baseClient.o
      clientBuilder.q = baseClient.p
      clientBuilder.r = baseClient.q
      clientBuilder.s = baseClient.r
      clientBuilder.t = baseClient.s
      clientBuilder.u = baseClient.t
      clientBuilder.v = baseClient.u
      clientBuilder.w = baseClient.v
      clientBuilder.x = baseClient.w
      clientBuilder.y = baseClient.x
      clientBuilder.z = baseClient.y
      clientBuilder.A = baseClient.z
      clientBuilder.B = baseClient.A
      clientBuilder.C = baseClient.B
      clientBuilder.D = baseClient.C
      val remaining = policy.remainingMillis()
      // Clamped to at least 1 ms, so an exhausted budget of 0 or -5 ms still yields a positive
      // timeout.
      val timeout = Duration.ofMillis(if (remaining < 1L) 1L else remaining)
      // Replaces the w copied above with the policy's remaining time; e is likewise replaced below
      // by the recording listener.
      clientBuilder.w = B6.i_2.b(timeout.toMillis())
      networkInterceptors.add(PolicyInterceptor())
      val eventListener = RecordingEventListener(requiredStatus)
      clientBuilder.e = B6.g_2(eventListener, 0)
      val client = x_2(clientBuilder)

      val call = o_2(client, httpRequest)
      // Kept in the policy's list only while this request runs; the finally block removes it.
      activeCalls.add(call)
      // Re-checked after registration, so a cancel or deadline that arrived while the client was
      // being built cancels the call before it executes.
      if (policy.cancelled.get() || policy.remainingMillis() <= 0L) {
        call.c()
        policy.checkActive()
      }
      try {
        val response = call.d()
        return response.use {
          var bodyString: String? = null
          val body = response.p
          if (body != null) {
            if (policy.limitResponseSize) {
              // Bodies larger than 262144 bytes are rejected.
              if (body.a() > 262144L) {
                call.c()
                throw IOException("policy_response_too_large")
              }
              val buffer = Q6.d_2()
              val source: u = body.i()
              while (true) {
                // Re-checked before every chunk so a cancelled or expired policy is noticed during
                // a slow download.
                policy.checkActive()
                // Each read asks for at most 8192 bytes and never more than one byte past the
                // 262144 limit, so an oversize body is caught after 262145 bytes at most. With
                // 262000 buffered, the next read requests 145.
                if (source.C(Math.min(8192L, 262145L - buffer.k), buffer) == -1L) {
                  break
                }
                if (buffer.k > 262144L) {
                  call.c()
                  throw IOException("policy_response_too_large")
                }
              }
              val contentType = body.g()
              val charset = contentType?.a(m6.a_2.a) ?: m6.a_2.a
              bodyString = buffer.E(charset)
            } else {
              val source: Q6.f_2 = body.i()
              bodyString = source.use {
                val contentType = body.g()
                val charset = contentType?.a(null) ?: m6.a_2.a
                source.E(B6.i_2.f(source, charset))
              }
            }
          }
          // A response without a body is reported with an empty string.
          val responseBody = bodyString ?: ""
          policy.checkActive()
          val code = response.m
          val headers = response.o
          // Case-insensitive, so names differing only in case become one key; a null value from
          // E_2.a is stored as an empty string.
          val names = TreeSet<String>(String.CASE_INSENSITIVE_ORDER)
          val size = headers.size()
          for (i in 0 until size) {
            names.add(headers.c(i))
          }
          val headerNames: Set<String> = Collections.unmodifiableSet(names)
          val headerMap = headerNames.associateWith { E_2.a(response, it) ?: "" }
          HttpResult(code, responseBody, headerMap, null, 120)
        }
      } finally {
        activeCalls.remove(call)
      }
    }
  }
}
