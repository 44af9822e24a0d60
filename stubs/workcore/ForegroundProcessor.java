// Stand-in for WorkManager's Processor foreground state (private in the served class): only the members this code calls.
package workcore;

import android.content.Context;
import android.os.PowerManager;
import androidx.work.impl.WorkerWrapper;
import java.util.Map;

public class ForegroundProcessor {
    public static String TAG;

    public final Object foregroundLock = new Object();
    public Map<String, WorkerWrapper> pendingInfo;
    public Map<String, WorkerWrapper> active;
    public PowerManager.WakeLock wakeLock;
    public Context context;
}
