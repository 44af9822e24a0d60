// Stand-in for a library task continuation (not served): only the members this code calls.
package continuations;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public class TaskContinuation implements Continuation<Object, Object> {
    public final int kind;

    public TaskContinuation(int kind) {
        this.kind = kind;
    }

    @Override
    public Object then(Task<Object> task) {
        return task.isSuccessful() ? task.getResult() : null;
    }
}
