package app.exec;

import java.util.concurrent.Executor;

// Runs each task immediately on the calling thread.
public final class DirectExecutor implements Executor {
    public static final DirectExecutor instance = new DirectExecutor();

    @Override
    public void execute(Runnable command) {
        // Task exceptions reach the caller; a null command throws NullPointerException.
        command.run();
    }
}
