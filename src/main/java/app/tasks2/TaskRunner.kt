/*
 * Runs many unrelated deferred jobs through one Runnable class: the integer kind chooses a branch
 * in run(), and the two untyped slots first and second carry whatever that branch casts them to.
 * Branches include compressing an image from a platform method call, handling an RTSP response or
 * server request, replying to Flutter results and event sinks for a barcode scanner, setting up a
 * camera provider, applying thread settings, and building tracking and device-info replies that
 * are posted back to a main handler. The runner keeps only its three constructor values. Each
 * branch assumes the caller filled first and second with the matching types, and a mismatch shows
 * up as a ClassCastException when run executes.
 */
package app.tasks2

import E0.I_2
import E0.J_2

import I5.F_2
import app.scanner.ScannerSetupException

import J4.H0_2
import app.tracking.CredentialStore
import app.tracking.ExpiryListener
import app.tracking.NativeCredentials
import app.tracking.ServiceWatchdog
import app.tracking.TrackingBridge
import app.tracking.TrackingCoordinator
import app.tracking.ResultPoster

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.StrictMode
import android.util.Log
import android.widget.Toast

import androidx.camera.lifecycle.ProcessCameraProvider

import com.pelnetec.pelnetec_mobile.SelfieCaptureActivity
import com.google.common.util.concurrent.ListenableFuture

import g3.g0_2
import g3.l0_2

import io.flutter.plugin.common.MethodChannel

import androidx.core.util.Preconditions

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicMarkableReference

import l0.G
import l0.f0

/**
 * Runnable that dispatches on [kind] to one of many small tasks, each working on [first] and [second].
 */
class TaskRunner(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?
) : Runnable {

    /**
     * Every kind from 0 to 28 has its own branch. Any other value, negative ones included, falls
     * into the final else branch, which reads the slots as a configuration and a nullable size. So
     * an unknown kind is not rejected.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // owner.l.l() runs before the lock is taken. After that, channel.b() and the
                // nested runner's work run together while holding channel.a, so no other code
                // synchronized on that object can interleave between them.
                val owner = first as f_2
                val host = second as TaskRunner
                owner.l.l()
                val channel = owner.k
                synchronized(channel.a) {
                    channel.b()
                    host.run()
                }
            }

            1 -> {
                // The value computed by owner.y is stored through owner.M.set. A null player is
                // passed on unchanged.
                val owner = first as w
                val player = second as X.o_2?
                owner.M.set(owner.y(player, owner.G, 0))
            }

            // background image compression task
            2 -> {
                val owner = first as C2.c_2
                val context = second as Context?
                val args = owner.e.arguments as List<*>
                // The method-call arguments are positional: bytes, width, height, quality,
                // position, auto-correction flag, format key, keep-EXIF flag and sample size. A
                // short list or a wrong element type throws here, before the try below, so that
                // failure leaves run instead of producing an error reply.
                val bytes: ByteArray = args[0] as ByteArray
                var dstWidth: Int = args[1] as Int
                var dstHeight: Int = args[2] as Int
                val quality: Int = args[3] as Int
                val position: Int = args[4] as Int
                val autoCorrectionAngle: Boolean = args[5] as Boolean
                val format: Int = args[6] as Int
                val keepExif: Boolean = args[7] as Boolean
                val inSampleSize: Int = args[8] as Int

                // The rotation stays 0 unless auto-correction is requested. Any exception while
                // reading the orientation also leaves 0, so the image is treated as unrotated
                // rather than failing.
                var rotateDegree: Int = 0
                if (autoCorrectionAngle) {
                    try {
                        val input = ByteArrayInputStream(bytes)
                        rotateDegree = a0.h_2(input).n()
                    } catch (_: Exception) {
                        rotateDegree = 0
                    }
                }
                // For a quarter turn the target box is swapped. For example, 800x600 with 90
                // degrees becomes 600x800, so each limit applies to the side that ends up in that
                // direction after rotating.
                if (rotateDegree == 90 || rotateDegree == 270) {
                    // This swaps without a temporary: the receiver's old height is captured first,
                    // the block then assigns the old width to dstHeight, and the captured height
                    // becomes dstWidth.
                    dstWidth = dstHeight.also { dstHeight = dstWidth }
                }

                // The handler is looked up by the format key. A missing entry produces an
                // unsupported_format error reply and returns before any compression is attempted.
                val handler = F2.a_2.a[format] as G2.a_2?
                if (handler == null) {
                    android.support.v4.media.session.b_2.G("No support format.")
                    C2.f_2.b(owner, "unsupported_format", "No handler for format=$format")
                    return
                }
                val outputStream = ByteArrayOutputStream()
                // The requested position and the detected rotation are summed without reducing
                // them. For example, 90 plus 270 passes 360 to the handler.
                val newPosition = position + rotateDegree
                try {
                    handler.a(
                        context,
                        bytes,
                        outputStream,
                        dstWidth,
                        dstHeight,
                        quality,
                        newPosition,
                        keepExif,
                        inSampleSize
                    )
                    // On success the compressed bytes are the only reply. The finally block closes
                    // the stream on both paths, and since close has no effect on a
                    // ByteArrayOutputStream, reading the bytes before it is fine.
                    owner.a(outputStream.toByteArray())
                } catch (e: Exception) {
                    // The stack trace is printed only when that flag is set. The error reply is
                    // sent in every case, with a fallback message when the exception has none.
                    if (B2.a_2.l) e.printStackTrace()
                    C2.f_2.b(owner, "unknown", e.message ?: "compress failed")
                } finally {
                    outputStream.close()
                }
            }

            3 -> {
                val owner = first as D3.s
                val player = second as d4.b_2?
                if (owner.b !== D3.s.d) throw IllegalStateException("provide() can be called only once.")
                lateinit var listeners: d4.a_2
                synchronized(owner) {
                    // The listeners are swapped out and the new value is stored while holding the
                    // owner's lock. They are notified only after the lock is released, so listener
                    // code never runs under it.
                    listeners = owner.a
                    owner.a = null
                    owner.b = player
                }
                listeners.c(player)
            }

            4 -> {
                val owner = first as D3.r_2
                val player = second as d4.b_2
                synchronized(owner) {
                    // Until owner.b exists, the incoming item is queued in owner.a. Once it
                    // exists, the result of player.get() is added to it directly. The lock keeps
                    // these two paths from racing.
                    if (owner.b == null) owner.a.add(player) else owner.b.add(player.get())
                }
            }

            5 -> {
                val owner = first as k1.d_2
                val value = second as Typeface?
                owner.d(value)
            }

            // Handles an RTSP message: either a response to a pending request or a request from the server
            6 -> {
                val owner = first as E_2
                val format = second as g3.M_2
                val transport = owner.l as E0.p_2
                val streamer = transport.p
                val callbacks = transport.o
                val pattern = E0.H.b

                // A first line that matches the status-line pattern is a reply to a request sent
                // earlier. Anything else is handled in the else branch below as a request from the
                // server.
                if (pattern.matcher(format[0] as CharSequence).matches()) {
                    val statusMatcher = pattern.matcher(format[0] as CharSequence)
                    Preconditions.checkArgument(statusMatcher.matches())
                    // The matcher is built again and checked before group(1) is read. A status
                    // code that is not numeric throws here, outside the try below.
                    val statusCode = statusMatcher.group(1).toInt()
                    val headerEnd = format.indexOf("")
                    Preconditions.checkArgument(headerEnd > 0)
                    val headers = l4.c_2(9)
                    headers.q(format.subList(1, headerEnd))
                    var headerReader = E0.q_2(headers)
                    val messageBody = J3.A_2(E0.H.h, 5).f(format.subList(headerEnd + 1, format.size))
                    // CSeq links this reply to its pending request. An unknown CSeq is ignored.
                    // Removing the entry also means a duplicate reply with the same CSeq is
                    // ignored.
                    val cSeq = headerReader.b("CSeq").toInt()
                    val callback = callbacks.get(cSeq) as I_2?
                    if (callback == null) return
                    callbacks.remove(cSeq)
                    // The type of the original request, not the reply, decides how a 200 is
                    // handled. Types 1, 3, 7, 8, 9, 11 and 12 need no follow-up.
                    val messageType = callback.b
                    try {
                        if (statusCode == 200) {
                            when (messageType) {
                                1, 3, 7, 8, 9, 11, 12 -> return
                                2 -> {
                                    owner.O(E_2(5, headerReader, E0.N_2.a(messageBody)))
                                }
                                4 -> {
                                    // The methods listed in the Public header are parsed. If the
                                    // keep-alive is already running, nothing more happens. An
                                    // empty list counts as permitting type 2, and only then is the
                                    // next request sent, with Accept set to application/sdp.
                                    // Otherwise the error reports DESCRIBE as unsupported.
                                    val messageType = g3.M_2.n(E0.H.b(headerReader.b("Public")))
                                    if (transport.v != null) return
                                    if (messageType.isEmpty() || (2 in messageType)) {
                                        streamer.o(streamer.h(2, transport.t, l0_2.b(1, arrayOf("Accept", "application/sdp"), null), transport.q))
                                    } else {
                                        transport.j.g("DESCRIBE not supported.", null)
                                    }
                                }
                                5 -> owner.P()
                                6 -> {
                                    val range = headerReader.b("Range")
                                    // A missing Range header uses the default from J_2.c. A
                                    // missing or unparsable RTP-Info header falls back to g0_2.n
                                    // instead of failing the reply.
                                    val parsedRange = if (range == null) J_2.c
                                    else J_2.a(range)
                                    var signals: g0_2
                                    try {
                                        val rtpInfo = headerReader.b("RTP-Info")
                                        signals = if (rtpInfo == null) g0_2.n
                                        else E0.K_2.a(transport.q, rtpInfo)
                                    } catch (e: G) {
                                        signals = g0_2.n
                                    }
                                    val signalsList = g3.M_2.n(signals)
                                    // This step may only come from state 1 or 2, and it always
                                    // leaves the transport in state 2. From any other state
                                    // checkState throws.
                                    Preconditions.checkState(transport.x == 1 || transport.x == 2)
                                    transport.x = 2
                                    if (transport.v == null) {
                                        // The keep-alive is created only once, with half of
                                        // transport.u as its delay. For example, a value of 60000
                                        // posts it after 30000 ms. Its l flag is set before
                                        // posting so the same runnable is never posted twice.
                                        val rtpKeepAliveTimeoutMs = transport.u / 2L
                                        val rtpKeepAliveRunnable = E0.n_2(transport, rtpKeepAliveTimeoutMs)
                                        transport.v = rtpKeepAliveRunnable
                                        if (!rtpKeepAliveRunnable.l) {
                                            rtpKeepAliveRunnable.l = true
                                            rtpKeepAliveRunnable.j.postDelayed(rtpKeepAliveRunnable, rtpKeepAliveTimeoutMs)
                                        }
                                    }
                                    transport.B = -9223372036854775807L
                                    transport.k.f(o0.A_2.M(parsedRange.a), signalsList)
                                }
                                10 -> {
                                    val sessionHeader = headerReader.b("Session")
                                    val transportHeader = headerReader.b("Transport")
                                    // Both headers are mandatory. The thrown G is caught below and
                                    // reported through E0.p_2.a.
                                    if (sessionHeader == null || transportHeader == null) throw G.b("Missing mandatory session or transport header", null)
                                    val parsedSession = E0.H.c(sessionHeader)
                                    Preconditions.checkState(transport.x != -1)
                                    // The parsed session supplies transport.t, which later
                                    // requests send, and transport.u, which sets the keep-alive
                                    // delay. The state must not be -1.
                                    transport.x = 1
                                    transport.t = parsedSession.a
                                    transport.u = parsedSession.b
                                    transport.g()
                                }
                                else -> throw IllegalStateException()
                            }
                        } else {
                            when (statusCode) {
                                301, 302 -> {
                                    // A redirect moves the state back to 0 unless it is -1. A
                                    // missing Location header reports an error and stops.
                                    if (transport.x != -1) transport.x = 0
                                    val locationString = headerReader.b("Location") ?: let {
                                        transport.j.g("Redirection without new location.", null)
                                        return
                                    }
                                    transport.q = Uri.parse(locationString)
                                    // The result of E0.H.d on the new URI replaces s_2 only when
                                    // it is non-null. The type-2 request is then sent again to the
                                    // new URI with the current session.
                                    E0.H.d(transport.q)?.let { transport.s_2 = it }
                                    val uri = transport.q
                                    streamer.o(streamer.h(2, transport.t, l0_2.b(1, arrayOf("Accept", "application/sdp"), null), uri))
                                }
                                401 -> {
                                    // Authentication is retried at most once: only when s_2 is set
                                    // and z is still false. Because z is set after the retry, a
                                    // second 401 goes to the error branch.
                                    if (transport.s_2 != null && !transport.z) {
                                        val security = headerReader.a.g(E0.q_2.a("WWW-Authenticate"))
                                        if (security.isEmpty()) throw G.b("Missing WWW-Authenticate header in a 401 response.", null)
                                        // The loop keeps the last challenge unless an earlier one
                                        // has a equal to 2, in which case it stops on that one.
                                        for (i in security.indices) {
                                            val challenge = E0.H.e(security[i] as String)
                                            transport.w = challenge
                                            if (challenge.a == 2) break
                                        }
                                        streamer.n()
                                        transport.z = true
                                    } else {
                                        val errorMessage = E0.H.g(messageType) + " " + statusCode
                                        val unsupportedAuthException = E0.x_2(errorMessage)
                                        E0.p_2.a(transport, unsupportedAuthException)
                                    }
                                }
                                461 -> {
                                    val errorMessage = E0.H.g(messageType) + " " + statusCode
                                    val transportHeader = callback.c.b("Transport")!!
                                    // The more specific exception is chosen only when the failed
                                    // request had type 10 and its own Transport header lacked TCP.
                                    // The !! requires that header on the original request.
                                    val isTransportUnsupportedTcp = messageType == 10 &&
                                            !transportHeader.contains("TCP")
                                    val exception = if (isTransportUnsupportedTcp) E0.y_2(errorMessage) else E0.x_2(errorMessage)
                                    E0.p_2.a(transport, exception)
                                }
                                else -> {
                                    val errorMessage = E0.H.g(messageType) + " " + statusCode
                                    E0.p_2.a(transport, E0.x_2(errorMessage))
                                }
                            }
                        }
                    } catch (e: G) {
                        // Only failures inside the status handling are caught.
                        // NumberFormatException is an IllegalArgumentException, so it lands in the
                        // second catch. An unknown request type throws IllegalStateException,
                        // which neither catch handles.
                        E0.p_2.a(transport, E0.x_2(e))
                    } catch (e: IllegalArgumentException) {
                        E0.p_2.a(transport, E0.x_2(e))
                    }
                } else {
                    // Requests from the server are answered with 405 Method Not Allowed
                    val serverRequestMessage = E0.H.a.matcher(format[0] as CharSequence)
                    // The method and URI go through parsing, but the reply does not depend on
                    // them. Every server request receives the same 405, carrying our user agent,
                    // our session and the request's CSeq.
                    Preconditions.checkArgument(serverRequestMessage.matches())
                    E0.H.a(serverRequestMessage.group(1))
                    Uri.parse(serverRequestMessage.group(2))
                    val headerEnd = format.indexOf("")
                    Preconditions.checkArgument(headerEnd > 0)
                    val headers = l4.c_2(9)
                    headers.q(format.subList(1, headerEnd))
                    var headerReader = E0.q_2(headers)
                    J3.A_2(E0.H.h, 5).f(format.subList(headerEnd + 1, format.size))
                    val cSeqString = headerReader.b("CSeq")
                    val cSeq = cSeqString.toInt()
                    val sender = streamer.m as E0.p_2
                    val userAgent = sender.l
                    val sessionId = sender.t
                    val dummyResponse = l4.c_2(userAgent, sessionId, cSeq)
                    val response = E0.o_2(405, E0.q_2(dummyResponse), "")
                    val header = response.l as E0.q_2
                    val responseStatusCode = response.k
                    // The status-text table below accepts only the listed codes and throws for any
                    // other. Here the code is always 405.
                    Preconditions.checkArgument(header.b("CSeq") != null)
                    val temp = g3.J_2(4)
                    val responseString = when (responseStatusCode) {
                        200 -> "OK"
                        301 -> "Move Permanently"
                        302 -> "Move Temporarily"
                        400 -> "Bad Request"
                        401 -> "Unauthorized"
                        404 -> "Not Found"
                        405 -> "Method Not Allowed"
                        454 -> "Session Not Found"
                        455 -> "Method Not Valid In This State"
                        456 -> "Header Field Not Valid"
                        457 -> "Invalid Range"
                        461 -> "Unsupported Transport"
                        500 -> "Internal Server Error"
                        505 -> "RTSP Version Not Supported"
                        else -> throw IllegalArgumentException()
                    }
                    // The reply is serialized line by line: the status line, one "name: value"
                    // line per header value formatted with Locale.US, a blank line, then the body.
                    // The list is sent through sender.r.
                    temp.b("RTSP/1.0 ${responseStatusCode} $responseString")

                    val map = header.a
                    val keys = map.m.keySet().j_3()
                    while (keys.hasNext()) {
                        val key = keys.next() as String
                        val values = map.g(key)
                        for (i in values.indices) {
                            temp.b(String.format(java.util.Locale.US, "%s: %s", key, values[i]))
                        }
                    }
                    temp.b("")
                    temp.b(response.m as String)
                    sender.r.g(temp.f())
                    // This keeps streamer.k above every CSeq the server has used. For example, k =
                    // 3 and a server CSeq of 7 gives 8.
                    streamer.k = Math.max(streamer.k, cSeq + 1)
                }
            }

            7 -> {
                val owner = first as E3.a_2
                val command = second as Runnable
                // The priority and StrictMode policy are applied to the executing thread and are
                // not restored after the command finishes. A null policy leaves the current one in
                // place.
                android.os.Process.setThreadPriority(owner.c)
                owner.d?.let { StrictMode.setThreadPolicy(it) }
                command.run()
            }

            8 -> {
                val owner = first as Callable<*>
                // The future is taken from the k field of the second slot. The callable's value
                // completes it, and any Exception fails it instead.
                val future = ((second as l4.c_2).k) as E3.i_2
                try {
                    future.i(owner.call())
                } catch (e: Exception) {
                    future.j(e)
                }
            }

            9 -> {
                val owner = first as E5.b_2
                val data = second as ArrayList<*>?
                owner.k.success(data)
            }

            10 -> {
                val owner = first as F4.d_2
                val data = second
                owner.a.success(data)
            }

            11 -> {
                val command = first as Runnable
                val guard = second as G1.G
                // The guard is released in finally, so it runs even when the command throws.
                try {
                    command.run()
                } finally {
                    guard.a()
                }
            }

            // Selfie camera provider initialization
            12 -> {
                val owner = first as SelfieCaptureActivity
                val cameraProviderFuture = second as ListenableFuture<*>
                try {
                    // get() blocks until the provider future completes. If get or the setup call f
                    // throws, the user sees a toast, the activity returns RESULT_CANCELED and it
                    // finishes.
                    owner.o = cameraProviderFuture.get() as ProcessCameraProvider
                    owner.f(owner.q, true)
                } catch (e: Exception) {
                    Log.e("AppSelfie", "Unable to initialize CameraX", e)
                    Toast.makeText(owner, "Unable to open the camera on this device.", Toast.LENGTH_SHORT).show()
                    owner.setResult(Activity.RESULT_CANCELED)
                    owner.finish()
                }
            }

            // Device info query
            13 -> loadDeviceInfo()

            14 -> {
                val method = first as o0.f_2
                val value = second
                method.accept(value)
            }

            15 -> {
                val manager = first as I0.f0
                val line = second as Q0.D_2?
                manager.E(line)
            }

            // Barcode scan result forwarding
            16 -> {
                val owner = first as app.scanner.ScannerEventStreamHandler
                val data = second
                val eventSink = owner.eventSink
                // If no listener is attached, eventSink is null and the event is dropped without
                // any error.
                eventSink?.success(data)
            }

            // Barcode scan error forwarding
            17 -> {
                val owner = first as app.scanner.ScannerEventStreamHandler
                val errorDetails = second as String?
                val eventSink = owner.eventSink
                // The error is dropped when no sink is attached, just as events are.
                eventSink?.error("MOBILE_SCANNER_BARCODE_ERROR", errorDetails, null)
            }

            18 -> awaitOrFallback()

            // Preview state reply for start
            19 -> replyPreviewState()

            // Pending barcode reply
            20 -> replyBarcodeResult()

            // Scanner start error forwarding
            21 -> replyScannerError()

            // Pending barcode error reply
            22 -> replyBarcodeError()

            23 -> closeWithFlag()

            24 -> setTag()

            25 -> checkTrackingPermission()

            26 -> {
                val action = first as () -> Any?
                val permit = second as H0_2?
                try {
                    // The permit is released in finally even if the action throws. A null permit
                    // skips the release.
                    action()
                } finally {
                    permit?.a()
                }
            }

            27 -> dispatchFlagged()

            28 -> notifyVideoSize()

            else -> {
                val configuration = first as O0.G
                val size = second as s0.c_2?
                val exo = configuration.b
                // This branch also handles every kind value that has no case above.
                X.o_2.m(exo.a.I, size)
            }
        }
    }

    /* Callback implementations */

    private fun replyPreviewState() {
        // The preview state is flattened into a map for the platform channel, with width and
        // height nested under size.
        val result = first as MethodChannel.Result
        val previewState = second as J5.d_2
        result.success(
            mapOf(
                "textureId" to previewState.g,
                "size" to mapOf(
                    "width" to previewState.a,
                    "height" to previewState.b
                ),
                "naturalDeviceOrientation" to previewState.c,
                "handlesCropAndRotation" to previewState.e,
                "sensorOrientation" to previewState.d,
                "currentTorchState" to previewState.f,
                "numberOfCameras" to previewState.h,
                "cameraDirection" to previewState.i
            )
        )
    }

    /**
     * The stored result is answered once and then cleared, so a later reply finds null and sends
     * nothing.
     */
    private fun replyBarcodeResult() {
        val callback = first as F_2
        val data = second as List<*>?
        callback.q?.success(mapOf("name" to "barcode", "data" to data))
        callback.q = null
    }

    /**
     * Each scanner exception type maps to a fixed error code. A null exception or any other type
     * gets the generic code.
     */
    private fun replyScannerError() {
        val exception = first as Exception?
        val result = second as MethodChannel.Result
        when (exception) {
            is app.scanner.ScannerRuntimeException -> result.error(
                "MOBILE_SCANNER_ALREADY_STARTED_ERROR",
                "The scanner was already started.",
                null
            )
            is app.scanner.ScannerFailureException -> result.error(
                "MOBILE_SCANNER_CAMERA_ERROR",
                "An error occurred when opening the camera.",
                null
            )
            is ScannerSetupException -> result.error(
                "MOBILE_SCANNER_NO_CAMERA_ERROR",
                "No cameras available.",
                null
            )
            else -> result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null)
        }
    }

    private fun replyBarcodeError() {
        val callback = first as F_2
        val errorDetails = second as String?
        callback.q?.error("MOBILE_SCANNER_BARCODE_ERROR", errorDetails, null)
        callback.q = null
    }

    /**
     * This blocks until the future completes. The fallback runs only if get throws, for example on
     * failure, cancellation or interruption. A successful value is discarded.
     */
    private fun awaitOrFallback() {
        val cameraInitialized = first as ListenableFuture<*>
        val runFallback = second as () -> Any?
        try {
            cameraInitialized.get()
        } catch (e: Exception) {
            runFallback()
        }
    }

    private fun closeWithFlag() {
        val runner = first as J3.m_2
        val cmd = second as String?
        runner.c(cmd, false)
    }

    @Suppress("UNCHECKED_CAST")
    private fun setTag() {
        val processor = first as J3.s
        val newValue = second as String?
        val stateData = processor.h.d
        // The value is passed through L3.e_2.a with a limit of 1024 before it is compared.
        val newTrimmedValue = L3.e_2.a(1024, newValue)
        val reference = stateData.p as AtomicMarkableReference<String?>
        synchronized(reference) {
            // An unchanged value returns without marking or dispatching. A changed one is stored
            // with the mark set, and DispatchTask kind 13 is queued after the lock is released.
            if (newTrimmedValue == reference.reference) return
            reference.set(newTrimmedValue, true)
        }
        (stateData.l as K3.d_2).b.a(app.tasks.DispatchTask(stateData, 13))
    }

    /**
     * The permission check runs only for a stored credential whose ledger status is not terminal.
     * In every other case it is treated as granted.
     */
    private fun checkTrackingPermission() {
        val plugin = first as TrackingBridge
        val result = second as MethodChannel.Result?

        val mode = plugin.sessionStore.readCredentialOrNull("")?.toKey()
        // A usage check is needed only when an owner exists and its lifecycle is not terminal.
        // Otherwise permission counts as granted.
        val needsUsagePermission = mode != null && plugin.sessionStore.ledger.status(mode) !in CredentialStore.TERMINAL_STATES

        val hasUsagePermission =
            if (needsUsagePermission) plugin.credentialStore.write(H6.q_2(8, plugin.credentialStore, mode)) as Boolean
            else true

        // These two calls run whatever the permission result is.
        m0.f_2.k0(plugin.appContext)

        NativeCredentials.scheduleUpload(plugin.appContext)

        // The reply goes through a Runnable posted to the main handler, not through a direct call here.
        plugin.mainHandler.post(ResultPoster(result, hasUsagePermission, 0))
    }

    private fun dispatchFlagged() {
        ServiceWatchdog.finish(first as AtomicBoolean, second as ExpiryListener?)
    }

    private fun notifyVideoSize() {
        val owner = first as E_2
        val videoSize = second as f0?
        (owner.l as O0.d_2).h.onVideoSizeChanged(videoSize)
    }

    @Suppress("DEPRECATION")
    private fun loadDeviceInfo() {
        val wrapper = first as TrackingBridge
        val mainHandler = wrapper.mainHandler
        val context = wrapper.appContext
        val result = second as MethodChannel.Result?

        try {
            val installationId = TrackingCoordinator.getInstance(context).credentialStore.identity().installationId()

            // Blank or null manufacturer and model values become null in the reply.
            val manufacturer = android.os.Build.MANUFACTURER?.takeIf { it.isNotBlank() }
            val model = android.os.Build.MODEL?.takeIf { it.isNotBlank() }

            val installerPackage = try {
                // From Android R onward the install source comes from getInstallSourceInfo, and
                // earlier releases use getInstallerPackageName. Any failure here yields a null
                // installer rather than failing the whole reply.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
                } else {
                    context.packageManager.getInstallerPackageName(context.packageName)
                }
            } catch (_: Exception) {
                null
            }

            // On Android these fields are always null and false.
            val iosDistributionEnvironment: String? = null
            val iosDistributionVerified = false
            // isDebug reflects FLAG_DEBUGGABLE in the application's flags.
            val isDebuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

            val response = mapOf(
                "installationId" to installationId,
                "manufacturer" to manufacturer,
                "model" to model,
                "installerPackage" to installerPackage,
                "iosDistributionEnvironment" to iosDistributionEnvironment,
                "iosDistributionVerified" to iosDistributionVerified,
                "isDebug" to isDebuggable
            )
            mainHandler.post(C2.e_2(result, response, 1))
        } catch (_: Exception) {
            mainHandler.post(F4.b_2(result, 1))
        }
    }
}
