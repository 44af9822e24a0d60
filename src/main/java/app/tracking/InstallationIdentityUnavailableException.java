/*
 * Signals with a fixed unchecked state error that the durable installation identity cannot be
 * obtained.
 */
package app.tracking;

public final class InstallationIdentityUnavailableException extends IllegalStateException {
    public InstallationIdentityUnavailableException() {
        super("the durable installation identity is unavailable");
    }
}
