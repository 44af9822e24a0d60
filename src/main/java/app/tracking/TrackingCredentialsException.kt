package app.tracking

// Thrown when the tracking credentials cannot be enumerated; carries the fault kind and the original cause.
internal class TrackingCredentialsException(
    val fault: FaultKind,
    cause: Exception?,
) : Exception("tracking credentials could not be enumerated: $fault", cause)
