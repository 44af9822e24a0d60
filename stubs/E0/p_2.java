// Stand-in for media3's RtspClient (not served): only the members this code calls.
package E0;

/**
 * Each method body here is empty or returns null, while media3's RtspClient builds, sends and
 * tracks RTSP requests.
 */
public class p_2 {
    public Sender p;
    public android.util.SparseArray<I_2> o;
    public Listener j;
    public Playback k;
    public Channel r;
    public android.net.Uri q;
    public n_2 v;
    public String t;
    public String l;
    public long u;
    public long B;
    public int x;
    public Object s_2;
    public Object w;
    public boolean z;

    public static void a(p_2 client, Throwable error) {
    }

    public void g() {
    }

    public static class Sender {
        public int k;
        public Object m;

        public I_2 h(int method, String sessionId, g3.l0_2 headers, android.net.Uri uri) {
            return null;
        }

        public void o(I_2 request) {
        }

        public void n() {
        }
    }

    public interface Listener {
        void g(String message, Throwable cause);
    }

    public interface Playback {
        void f(long startPositionUs, java.util.List<?> trackTimingList);
    }

    public static class Channel {
        public void g(java.util.List<?> message) {
        }
    }
}
