// Stand-in for an obfuscated class used as media3's RtspHeaders.Builder and as a holder of a future in field k (also a Room query holder): only the members this code calls.
package l4;

public class c_2 {
    public Object k;

    public c_2(int kind) {
    }

    public c_2(String userAgent, String sessionId, int cSeq) {
    }

    public c_2 q(java.util.List<?> headers) {
        return this;
    }
}
