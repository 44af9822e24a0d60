// Stand-in for media3's RtspPlaybackException (not served): only the members this code calls.
package E0;

public class x_2 extends java.io.IOException {
    public x_2(String message) {
        super(message);
    }

    public x_2(Throwable cause) {
        super(cause);
    }
}
