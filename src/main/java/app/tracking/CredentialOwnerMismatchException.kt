package app.tracking

// Thrown when refreshed tokens name another owner than the stored credential.
class CredentialOwnerMismatchException : IllegalStateException("owner_mismatch")
