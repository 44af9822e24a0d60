// Stand-in for media3's SystemHandlerWrapper.SystemMessage (not served): only the members this code calls.
package o0;

public class x_2 {
    public android.os.Message a;

    public void a() {
    }
}
