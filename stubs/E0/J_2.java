// Stand-in for media3's RtspSessionTiming (not served): only the members this code calls.
package E0;

public final class J_2 {
    public static J_2 c;
    public long a;

    public static J_2 a(String range) {
        return null;
    }
}
