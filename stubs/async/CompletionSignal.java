// Stand-in for CameraX's async completion signal (not served): only the members this code calls.
package async;

public final class CompletionSignal {
    public volatile Throwable cause;
    public volatile boolean completed;

    public void complete(Throwable cause) {
        this.cause = cause;
        this.completed = true;
    }
}
