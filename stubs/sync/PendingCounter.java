// Stand-in for a library pending-count completer (not served): only the members this code calls.
package sync;

public class PendingCounter {
    public final Object lock = new Object();
    public boolean isClosed;
    public long pendingCount;
    public Throwable failure;

    public void complete() {}
}
