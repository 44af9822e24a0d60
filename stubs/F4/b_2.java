// Stand-in for an obfuscated plugin runnable F4.b_2 that answers a failed method call on the main thread (not served): only the members this code calls.
package F4;

import io.flutter.plugin.common.MethodChannel;

public class b_2 implements Runnable {
    public final MethodChannel.Result result;
    public final int kind;

    public b_2(MethodChannel.Result result, int kind) {
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (result != null) {
            result.error("unavailable", null, null);
        }
    }
}
