/*
 * Unchecked exception for an enqueue left unacknowledged, keeping the timeout in timeoutMillis.
 */
package app.tracking;

public final class EnqueueTimeoutException extends RuntimeException {
    public final long timeoutMillis;

    public EnqueueTimeoutException(long timeoutMillis) {
        super("the enqueue was not acknowledged within " + timeoutMillis + "ms");
        this.timeoutMillis = timeoutMillis;
    }
}
