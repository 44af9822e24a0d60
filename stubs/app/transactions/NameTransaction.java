// Stand-in for WorkManager's cancel-by-name transaction body (CancelWorkRunnable, not in the served 2.10): only the members this code calls.
package app.transactions;

public class NameTransaction implements Runnable {
    public NameTransaction(Object database, String name, Object workManager, int kind) {}

    @Override
    public void run() {}
}
