// Stand-in for an obfuscated kotlinx.coroutines semaphore y6.g_2 (not served under this name): only the members this code calls.
package y6;

import java.util.concurrent.Semaphore;

public class g_2 {
    private final Semaphore permits = new Semaphore(0);

    public void c() {
        permits.release();
    }
}
