// Stand-in for an obfuscated trace helper (not served): only the members this code calls.
package android.support.v4.media.session;

public class b_2 {
    public static void h(String section) {}

    public static void G(String message) {}
}
