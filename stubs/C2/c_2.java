// Stand-in for flutter_image_compress's compress call C2.c_2 (not served): only the members this code calls.
// The reply goes back on the main thread, as Flutter wants it.
package C2;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class c_2 {
    public final MethodCall e;
    public final MethodChannel.Result result;
    final Handler main = new Handler(Looper.getMainLooper());

    public c_2(MethodCall call, MethodChannel.Result result) {
        this.e = call;
        this.result = result;
    }

    public void a(byte[] bytes) {
        main.post(() -> result.success(bytes));
    }
}
