// Stand-in for WorkManager's cancel-by-id transaction body (CancelWorkRunnable, not in the served 2.10): only the members this code calls.
package app.workimpl;

public class WorkRunnable implements Runnable {
    public WorkRunnable(int kind, Object workManager, Object id) {}

    @Override
    public void run() {}
}
