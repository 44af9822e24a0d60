// Stand-in for Play In-App Update's AppUpdateManager (not served): only the members this code calls.
// No Play Store is here, so every check answers "no update available" (availability 1).
package a3;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class e_2 {
    public final Context context;

    public e_2(Context context) {
        this.context = context;
    }

    public Task<a_2> b() {
        return Tasks.forResult(new a_2(context.getPackageName(), 0, 1, 0, null, 0));
    }

    public static boolean c(a_2 info, Activity activity, m_2 options) {
        return false;
    }
}
