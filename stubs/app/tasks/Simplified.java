// Stand-in for androidx.core's ActivityRecreator.LifecycleCheckCallbacks (package-private there): only the members this code calls.
package app.tasks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class Simplified implements Application.ActivityLifecycleCallbacks {
    public Simplified(Activity activity) {}

    public void onActivityCreated(Activity activity, Bundle state) {}

    public void onActivityStarted(Activity activity) {}

    public void onActivityResumed(Activity activity) {}

    public void onActivityPaused(Activity activity) {}

    public void onActivityStopped(Activity activity) {}

    public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

    public void onActivityDestroyed(Activity activity) {}
}
