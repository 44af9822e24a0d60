package app.tracking

// Thrown when no native credential is stored at all; the message is the reason code.
class CredentialUnavailableException(val reason: String) : IllegalStateException(reason)
