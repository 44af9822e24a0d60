/*
 * Illegal-state exception whose message is the failure's name, with the failure kept on the
 * exception.
 */
package app.tracking


internal class CredentialStoreFailureException(val failure: ReadState) : IllegalStateException(failure.name)
