// Stand-in for an obfuscated Flutter plugin class holding a method result (not served): only the members this code calls.
package E5;

public class b_2 {
    public io.flutter.plugin.common.MethodChannel.Result k;
}
