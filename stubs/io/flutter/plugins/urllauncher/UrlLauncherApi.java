// Stand-in for url_launcher's pigeon UrlLauncherApi (not served): only the members this code calls.
package io.flutter.plugins.urllauncher;

public class UrlLauncherApi {
    public static Object c() { return null; }
}
