// Stand-in for media3's Clock (not served): only the members this code calls.
package o0;

public interface w {
    y_2 a(android.os.Looper looper, android.os.Handler.Callback callback);
}
