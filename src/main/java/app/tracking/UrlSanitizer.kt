package app.tracking

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.Uri
import java.util.Locale

// Allow-list of API origins; debuggable builds may additionally use local
// and test hosts. Returns null for anything else, including malformed URLs.
object UrlSanitizer {
    val allowedOrigins = setOf(
        "https://api.service.example",
        "https://api-staging.service.example",
    )
    val localHosts = setOf("localhost", "127.0.0.1", "10.0.2.2")
    val testSuffixes = listOf(".test", ".example", ".localhost")

    /** Cached debuggable flag of the application. */
    @Volatile var debugOverride: Boolean? = null

    fun sanitizeUrl(context: Context, raw: String?): String? {
        // The first call reads and caches the flag. A value set here beforehand is used instead.
        val debugBuild = debugOverride ?: ((context.applicationContext.applicationInfo.flags
            and ApplicationInfo.FLAG_DEBUGGABLE != 0).also { debugOverride = it })
        if (raw.isNullOrBlank()) return null
        // Only the origin is returned; path, query and fragment are dropped.
        val uri = runCatching { Uri.parse(raw.trim()) }.getOrNull() ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        val host = uri.host?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() } ?: return null
        // Reject userinfo so an allowed origin cannot be smuggled in front of another host.
        if (uri.userInfo != null) return null
        val port = uri.port
        val defaultPort = when (scheme) { "https" -> 443; "http" -> 80; else -> return null }
        val origin = buildString {
            append(scheme).append("://").append(host)
            if (port != -1 && port != defaultPort) append(':').append(port)
        }
        val allowed = origin in allowedOrigins
        if (allowed) return origin
        // Release builds accept only the allow-list.
        if (!debugBuild) return null
        val testHost = host in localHosts ||
            testSuffixes.any { suffix -> host.endsWith(suffix) }
        return if (testHost) origin else null
    }
}
