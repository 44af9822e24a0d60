package core

/** A storage transaction that did not commit; [code] names the operation. */
class StorageCommitException(val code: String, cause: Throwable?) : RuntimeException(code, cause)
