// Stand-in for Guava's ListenableFuture in obfuscated form k3.b_2 (not served): only the members this code calls.
package k3;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface b_2 extends Future<Object> {
    void addListener(Runnable listener, Executor executor);
}
