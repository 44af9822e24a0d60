// Stand-in for the firebase_core Flutter plugin (not served): only the members this code calls.
package io.flutter.plugins.firebase.core;

import com.google.android.gms.tasks.Task;

public class FlutterFirebaseCorePlugin {
    public static void h(GeneratedAndroidFirebaseCore.VoidResult result, Task<?> task) {
    }

    public static void o(GeneratedAndroidFirebaseCore.Result<Object> result, Task<?> task) {
    }
}
