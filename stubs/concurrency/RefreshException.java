// Stand-in for a CameraX FlashControl captured value (not served): only the members this code calls.
package concurrency;

public class RefreshException extends RuntimeException {
}
