package app.tracking

import java.io.IOException
import okhttp3.Interceptor

internal class NativeRateLimitInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        // Requests without a NativeRateGate tag skip limiting entirely.
        val limiter = request.tag(NativeRateGate::class.java)
        // A set bypass flag lets one request through without consulting the limiter.
        if (limiter != null && !limiter.bypassOnce.getAndSet(false) && !limiter.admit()) {
            // Thrown before chain.proceed, so a refused request never reaches the network.
            throw IOException("native_rate_wait")
        }
        return chain.proceed(request)
    }
}
