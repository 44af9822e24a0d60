package app.tracking

/** A session the bridge refuses to install or refresh, with the reason it gives Dart. */
open class RefreshException(val failure: RefreshFailure) : Exception(failure.reason)
