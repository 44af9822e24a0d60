package app.tracking;

/** The coarse cause of a keystore/storage failure, derived from the typed cause chain. */
public enum FaultKind {
    /** No keystore fault. */
    NONE,
    /** Key permanently invalidated. */
    KEYSTORE_INVALID,
    /** Recoverable, e.g. a busy backend. */
    TRANSIENT,
    /** A recognised security failure that is not transient. */
    UNKNOWN,
    /** The install identity could not be derived. */
    IDENTITY_UNAVAILABLE;

    /**
     * Shared instance. classify and retryHintMillis are static and need no instance.
     */
    public static final KeystoreFaultClassifier Companion = new KeystoreFaultClassifier();
}
