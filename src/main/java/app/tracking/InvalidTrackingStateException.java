/*
 * Unchecked state error whose message is supplied entirely by the caller.
 */
package app.tracking;

public final class InvalidTrackingStateException extends IllegalStateException {
    public InvalidTrackingStateException(String message) {
        super(message);
    }
}
