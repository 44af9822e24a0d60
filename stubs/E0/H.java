// Stand-in for media3's RtspMessageUtil (not served): only the members this code calls.
package E0;

/**
 * Each method here ignores its argument and returns 0 or null, unlike media3's RtspMessageUtil,
 * which computes its result from it.
 */
public final class H {
    public static java.util.regex.Pattern a;
    public static java.util.regex.Pattern b;
    public static String h;

    public static int a(String method) {
        return 0;
    }

    public static java.util.List<Integer> b(String publicHeader) {
        return null;
    }

    public static SessionHeader c(String sessionHeader) {
        return null;
    }

    public static Object d(android.net.Uri uri) {
        return null;
    }

    public static AuthInfo e(String authenticateHeader) {
        return null;
    }

    public static String g(int method) {
        return null;
    }

    public static final class SessionHeader {
        public String a;
        public long b;
    }

    public static final class AuthInfo {
        public int a;
    }
}
