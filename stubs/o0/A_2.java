// Stand-in for media3's Util (not served): only the members this code calls.
package o0;

public final class A_2 {
    public static long M(long timeMs) {
        return 0;
    }
}
