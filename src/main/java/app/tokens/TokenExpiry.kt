package app.tokens

import app.tracking.NativeCredentials

internal object TokenExpiry {
    /** The access token's `exp` claim in epoch milliseconds, or null when it has none. */
    @JvmStatic
    fun expiryOf(accessToken: String): Long? =
        NativeCredentials.readLongClaim(NativeCredentials.decodeJwtPayload(accessToken), "exp")?.times(1000L)
}
