/*
 * Builds the exchange for a call inside an interceptor chain. Under the call's lock it checks that
 * the call still expects exchanges and has no open body, then gets a connection through the call's
 * exchange finder and wraps it in an HTTP/2 or HTTP/1 codec. The new Exchange is stored on the
 * call and both body-open flags are raised before the chain continues with a copy that carries the
 * exchange. Private call and connection state is read and written through the reflective extension
 * properties at the end of the file, so each access looks the field up by name.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package connect

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.connection.Exchange
import okhttp3.internal.connection.ExchangeFinder
import okhttp3.internal.connection.RealCall
import okhttp3.internal.connection.RealConnection
import okhttp3.internal.http.ExchangeCodec
import okhttp3.internal.http.RealInterceptorChain
import okhttp3.internal.http1.Http1ExchangeCodec
import okhttp3.internal.http2.Http2Connection
import okhttp3.internal.http2.Http2ExchangeCodec
import okio.BufferedSink
import okio.BufferedSource
import okio.RealBufferedSink
import okio.RealBufferedSource

/**
 * Opens a new or existing connection to the target server by calling into the next interceptor.
 */
object ConnectInterceptor : Interceptor {

  override fun intercept(chain: Interceptor.Chain): Response {
    // The smart cast supplies the call, the timeouts and copy(exchange = ...) used below; a chain
    // of any other type throws ClassCastException here.
    chain as RealInterceptorChain
    val call = chain.call
    synchronized(call) {
      // Throws IllegalStateException with the message "released" once the call no longer expects
      // exchanges.
      check(call.expectMoreExchanges) { "released" }
      // responseBodyOpen and requestBodyOpen are set below after an exchange is created, so a
      // second pass through here for the same call fails this check.
      check(!(call.responseBodyOpen || call.requestBodyOpen))
    }
    // Throws NullPointerException if the call holds no exchange finder.
    val exchangeFinder = call.exchangeFinder!!
    val connection = exchangeFinder.find(call.client, chain).connection
    val client = call.client
    val readTimeoutMillis = chain.readTimeoutMillis
    val streams = connection
    val http2Connection = connection.http2Connection
    // The HTTP/2 path gets no socket timeouts here; only the HTTP/1 path sets timeouts on the
    // socket, source and sink that carry this exchange.
    val codec: ExchangeCodec = if (http2Connection != null) {
      Http2ExchangeCodec(client, connection, chain, http2Connection)
    } else {
      // HTTP/1: apply the chain's read and write timeouts to the socket and its streams.
      connection.socket().soTimeout = readTimeoutMillis
      (streams.source as RealBufferedSource).source.timeout().timeout(readTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
      (streams.sink as RealBufferedSink).sink.timeout().timeout(chain.writeTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
      Http1ExchangeCodec(client, connection, streams.source, streams.sink)
    }
    // The same exchange finder that located the connection is handed to the exchange.
    val exchange = Exchange(call, call.eventListener, exchangeFinder, codec)
    // The exchange is stored in both call fields before the body-open flags are raised under the
    // lock.
    call.interceptorScopedExchange = exchange
    call.exchange = exchange
    synchronized(call) {
      call.requestBodyOpen = true
      call.responseBodyOpen = true
    }
    // Cancellation is checked only after the exchange is registered on the call, so a cancel that
    // came earlier still ends as IOException here and the request does not proceed.
    if (call.isCanceled()) {
      throw IOException("Canceled")
    }
    // Later interceptors see the exchange through the copied chain, not through the chain passed
    // in.
    return chain.copy(exchange = exchange).proceed(chain.request)
  }
}

// OkHttp 4.12 keeps this state private to RealCall and RealConnection: reached by reflection.
private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }
/**
 * Each access calls getDeclaredField on the runtime class, which does not search superclasses, and
 * sets the field accessible; a missing field throws NoSuchFieldException at that access.
 */
private val RealCall.expectMoreExchanges: Boolean get() = field("expectMoreExchanges").getBoolean(this)
private val RealCall.exchangeFinder: ExchangeFinder? get() = field("exchangeFinder").get(this) as ExchangeFinder?
private var RealCall.requestBodyOpen: Boolean
  get() = field("requestBodyOpen").getBoolean(this)
  set(value) = field("requestBodyOpen").setBoolean(this, value)
private var RealCall.responseBodyOpen: Boolean
  get() = field("responseBodyOpen").getBoolean(this)
  set(value) = field("responseBodyOpen").setBoolean(this, value)
private var RealCall.interceptorScopedExchange: Exchange?
  get() = field("interceptorScopedExchange").get(this) as Exchange?
  set(value) = field("interceptorScopedExchange").set(this, value)
private var RealCall.exchange: Exchange?
  get() = field("exchange").get(this) as Exchange?
  set(value) = field("exchange").set(this, value)
private val RealConnection.http2Connection: Http2Connection? get() = field("http2Connection").get(this) as Http2Connection?
private val RealConnection.source: BufferedSource get() = field("source").get(this) as BufferedSource
private val RealConnection.sink: BufferedSink get() = field("sink").get(this) as BufferedSink
