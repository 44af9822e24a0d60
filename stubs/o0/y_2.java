// Stand-in for media3's SystemHandlerWrapper (not served): only the members this code calls.
package o0;

public class y_2 {
    public android.os.Handler a;

    public static x_2 b() {
        return new x_2();
    }
}
