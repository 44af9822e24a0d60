// Stand-in for media3's RtspUdpUnsupportedTransportException (not served): only the members this code calls.
package E0;

public final class y_2 extends x_2 {
    public y_2(String message) {
        super(message);
    }
}
