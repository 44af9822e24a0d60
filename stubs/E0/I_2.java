// Stand-in for media3's RtspRequest (not served): only the members this code calls.
package E0;

public final class I_2 {
    public int b;
    public q_2 c;
}
