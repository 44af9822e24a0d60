// Stand-in for the firebase_core plugin's generated Pigeon API (not served): only the members this code calls.
package io.flutter.plugins.firebase.core;

public class GeneratedAndroidFirebaseCore {
    public interface Result<T> {
    }

    public interface VoidResult {
    }

    public static class CoreFirebaseOptions {}
}
