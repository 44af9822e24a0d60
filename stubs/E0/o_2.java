// Stand-in for media3's RtspResponse (not served): only the members this code calls.
package E0;

public final class o_2 {
    public final int k;
    public final q_2 l;
    public final String m;

    public o_2(int status, q_2 headers, String messageBody) {
        this.k = status;
        this.l = headers;
        this.m = messageBody;
    }
}
