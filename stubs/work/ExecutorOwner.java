// Stand-in for a library holder of an executor (not served): only the members this code calls.
package work;

import java.util.concurrent.Executor;

public class ExecutorOwner {
    public final Executor executor;

    public ExecutorOwner(Executor executor) {
        this.executor = executor;
    }
}
