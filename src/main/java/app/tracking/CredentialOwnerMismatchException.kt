package app.tracking

// Thrown when refreshed tokens name another owner than the stored credential; Dart is told owner_mismatch.
class CredentialOwnerMismatchException : RefreshException(RefreshFailure.OWNER_MISMATCH)
