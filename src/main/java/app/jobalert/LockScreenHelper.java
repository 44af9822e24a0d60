/*
 * Static helpers that make the alert activity show over the lock screen and turn the display on.
 * It also provides a DelegateLastClassLoader factory and an empty method.
 */
package app.jobalert;

import com.pelnetec.pelnetec_mobile.jobalert.JobAlertActivity;

import dalvik.system.DelegateLastClassLoader;

public abstract class LockScreenHelper {
    public static DelegateLastClassLoader createClassLoader(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    public static void noOp() {
    }

    public static void showWhenLocked(JobAlertActivity jobAlertActivity) {
        jobAlertActivity.setShowWhenLocked(true);
    }

    public static void turnScreenOn(JobAlertActivity jobAlertActivity) {
        jobAlertActivity.setTurnScreenOn(true);
    }
}
