package connect

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.ExchangeCodec
import okhttp3.internal.http.RealInterceptorChain
import okhttp3.internal.http1.Http1ExchangeCodec
import okhttp3.internal.http2.Http2ExchangeCodec
import okio.RealBufferedSink
import okio.RealBufferedSource

/**
 * Opens a new or existing connection to the target server by calling into the next interceptor.
 */
object ConnectInterceptor : Interceptor {

  override fun intercept(chain: RealInterceptorChain): Response {
    val call = chain.call
    // Both checks hold the call's lock, the same lock that guards the flags set once the exchange
    // exists.
    synchronized(call) {
      check(call.expectMoreExchanges) { "released" }
      // Flags u and v are set below after an exchange is created, so a second pass through here
      // for the same call fails this check.
      check(!(call.v || call.u || call.x || call.w))
    }
    val exchangeFinder = call.exchangeFinder!!
    val connection = exchangeFinder.find()
    val client = call.client
    val readTimeoutMillis = chain.readTimeoutMillis
    val streams = connection.h
    val http2Connection = connection.http2Connection
    val codec: ExchangeCodec = if (http2Connection != null) {
      Http2ExchangeCodec(client, connection, chain, http2Connection)
    } else {
      // HTTP/1: apply the chain's read and write timeouts to the socket and its streams.
      connection.e.soTimeout = readTimeoutMillis
      (streams.source as RealBufferedSource).source.timeout().g(readTimeoutMillis.toLong())
      (streams.sink as RealBufferedSink).sink.timeout().g(chain.writeTimeoutMillis.toLong())
      Http1ExchangeCodec(client, connection, streams)
    }
    val exchange = Exchange(call, call.m, exchangeFinder, codec)
    call.t = exchange
    call.A = exchange
    synchronized(call) {
      call.u = true
      call.v = true
    }
    // Checked only after the exchange is attached to the call, so a cancel that arrived while
    // connecting still stops the call here.
    if (call.canceled) {
      throw IOException("Canceled")
    }
    // Later interceptors get the exchange through a copied chain, while this chain stays
    // unchanged.
    return chain.copy(exchange = exchange).proceed(chain.request)
  }
}
