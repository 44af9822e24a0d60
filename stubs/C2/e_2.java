// Stand-in for an obfuscated plugin runnable C2.e_2 that answers a method call with a value on the main thread (not served): only the members this code calls.
package C2;

import io.flutter.plugin.common.MethodChannel;

public class e_2 implements Runnable {
    public final MethodChannel.Result result;
    public final Object value;
    public final int kind;

    public e_2(MethodChannel.Result result, Object value, int kind) {
        this.result = result;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (result != null) {
            result.success(value);
        }
    }
}
