// Stand-in for an obfuscated Flutter plugin class holding a method result (not served): only the members this code calls.
package F4;

public class d_2 {
    public io.flutter.plugin.common.MethodChannel.Result a;
}
