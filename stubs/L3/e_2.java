// Stand-in for Crashlytics' KeysMap (not served): only the members this code calls.
package L3;

public final class e_2 {
    public static String a(int maxLength, String value) {
        return value;
    }
}
