// Stand-in for WorkManager's WakeLocks.newWakeLock (a Kotlin top-level function, tag dropped here): only the members this code calls.
package workutil;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockFactory {
    public static PowerManager.WakeLock newWakeLock(Context context) {
        return null;
    }
}
