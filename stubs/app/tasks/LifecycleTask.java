// Stand-in for androidx.core's ActivityRecreator posted runnables (package-private there): only the members this code calls.
package app.tasks;

public class LifecycleTask implements Runnable {
    public LifecycleTask(int kind, Object first, Object second) {}

    public LifecycleTask(int kind, Object first, Object second, boolean flag) {}

    public void run() {}
}
