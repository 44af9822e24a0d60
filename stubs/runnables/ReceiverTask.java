// Stand-in for a library receiver hand-off task (not served): only the members this code calls.
package runnables;

import android.content.BroadcastReceiver;
import android.content.Context;

public class ReceiverTask implements Runnable {
    public final int kind;
    public final BroadcastReceiver receiver;
    public final Context context;

    public ReceiverTask(int kind, BroadcastReceiver receiver, Context context) {
        this.kind = kind;
        this.receiver = receiver;
        this.context = context;
    }

    @Override
    public void run() {
    }
}
