// Stand-in for a library direct executor (not served): only the members this code calls.
package concurrency;

import java.util.concurrent.Executor;

public class TaskExecutor implements Executor {
    public final int kind;

    public TaskExecutor(int kind) {
        this.kind = kind;
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
