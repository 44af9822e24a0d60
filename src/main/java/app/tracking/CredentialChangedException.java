package app.tracking;

/**
 * Signals that the stored credential changed.
 */
public final class CredentialChangedException extends IllegalStateException {
    /**
     * Fixed message credential_changed. The exception carries no other data.
     */
    public CredentialChangedException() {
        super("credential_changed");
    }
}
