package app.tracking


// Cache key of a store, either in live or in drain mode.
internal data class SessionKey(val store: CredentialStore, val drain: Boolean, val session: NativeTrackingSession) {
    /**
     * The session is not part of the key, so keys that differ only by session give the same
     * string.
     */
    fun toKey(): String =
        "${store.activeDescriptorOrThrow().prefsName}|${if (drain) "drain" else "live"}"

    override fun toString(): String = "Copy(store=$store, drain=$drain, session=$session)"
}
