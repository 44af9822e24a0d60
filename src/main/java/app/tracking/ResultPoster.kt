package app.tracking

import io.flutter.plugin.common.MethodChannel

/**
 * Answers a channel call with [value]. It is posted to the main handler, because Flutter channel
 * results are answered on the main thread. Kind 0, the only one used, is a success reply.
 */
class ResultPoster(
    private val result: MethodChannel.Result?,
    private val value: Any?,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            else -> result?.success(value)
        }
    }
}
