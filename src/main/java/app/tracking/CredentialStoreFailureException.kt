package app.tracking

import app.tracking.ReadState as FailureReason

/**
 * The message comes from failure.describe(); the reason object stays reachable as failure.
 */
internal class CredentialStoreFailureException(val failure: FailureReason) : IllegalStateException(failure.name)
