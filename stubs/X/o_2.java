// Stand-in for a media3 ExoPlayer class (not served): only the members this code calls.
package X;

public class o_2 {
    public static void m(Object listener, s0.c_2 size) {
    }
}
