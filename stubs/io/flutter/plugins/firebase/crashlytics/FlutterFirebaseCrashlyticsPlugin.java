// Stand-in for the firebase_crashlytics Flutter plugin (not served): only the members this code calls.
package io.flutter.plugins.firebase.crashlytics;

public class FlutterFirebaseCrashlyticsPlugin {
    public static void d() {}
}
