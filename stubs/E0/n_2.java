// Stand-in for media3's RtspClient KeepAliveMonitor (not served): only the members this code calls.
package E0;

public final class n_2 implements Runnable {
    public boolean l;
    public android.os.Handler j;

    public n_2(p_2 client, long intervalMs) {
    }

    @Override
    public void run() {
    }
}
