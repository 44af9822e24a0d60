// Stand-in for the firebase_crashlytics Flutter plugin (not served): only the members this code calls.
package io.flutter.plugins.firebase.crashlytics;

import com.google.android.gms.tasks.Task;

import io.flutter.plugin.common.MethodChannel;

public class FlutterFirebaseCrashlyticsPlugin {
    public static void d() {}

    public static void h(MethodChannel.Result result, Task<?> task) {
        if (task.isSuccessful()) {
            result.success(task.getResult());
        } else {
            Exception e = task.getException();
            result.error("firebase_crashlytics", e != null ? e.getMessage() : null, null);
        }
    }
}
