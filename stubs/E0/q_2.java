// Stand-in for media3's RtspHeaders (not served): only the members this code calls.
package E0;

/**
 * The constructor ignores its builder and b always returns null, unlike media3's RtspHeaders,
 * which holds and looks up real header values.
 */
public final class q_2 {
    public Multimap a;

    public q_2(l4.c_2 builder) {
    }

    public static String a(String headerName) {
        return headerName;
    }

    public String b(String headerName) {
        return null;
    }

    public static final class Multimap {
        public Entries m;

        public g3.M_2 g(Object key) {
            return null;
        }
    }

    public static final class Entries {
        public Keys keySet() {
            return null;
        }
    }

    public static final class Keys {
        public java.util.Iterator<Object> j_3() {
            return null;
        }
    }
}
