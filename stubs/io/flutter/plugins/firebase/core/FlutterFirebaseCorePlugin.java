// Stand-in for the firebase_core Flutter plugin (not served): only the members this code calls.
package io.flutter.plugins.firebase.core;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FlutterFirebaseCorePlugin {
    public static void h(GeneratedAndroidFirebaseCore.VoidResult result, Task<?> task) {
    }

    public static void o(GeneratedAndroidFirebaseCore.Result<Object> result, Task<?> task) {
    }

    public static void k(FlutterFirebaseCorePlugin plugin, GeneratedAndroidFirebaseCore.CoreFirebaseOptions options, String appName, TaskCompletionSource<?> source) {
    }
}
