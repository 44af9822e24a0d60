package app.jobalert

/**
 * The in-app alert handler of the running app. While the app is in the foreground and its
 * handler is active, Dart shows the alert itself, so a push does not ring natively.
 */
class KillSwitch {
    @Volatile
    var isActive = false

    companion object {
        /** The handler of the app that is running now; null when none is registered. */
        @Volatile
        var current: KillSwitch? = null
    }
}
