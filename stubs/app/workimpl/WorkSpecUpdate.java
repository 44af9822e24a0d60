// Stand-in for WorkManager's update-work transaction body (WorkerUpdater, not in the served 2.10): only the members this code calls.
package app.workimpl;

public class WorkSpecUpdate implements Runnable {
    public WorkSpecUpdate(Object database, Object oldSpec, Object newSpec, Object schedulers, String id, Object tags, boolean enqueued) {}

    @Override
    public void run() {}
}
