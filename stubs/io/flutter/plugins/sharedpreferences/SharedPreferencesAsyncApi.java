// Stand-in for shared_preferences' pigeon SharedPreferencesAsyncApi (not served): only the members this code calls.
package io.flutter.plugins.sharedpreferences;

public class SharedPreferencesAsyncApi {
    public static Object k() { return null; }
}
