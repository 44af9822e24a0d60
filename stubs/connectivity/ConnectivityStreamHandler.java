// Stand-in for connectivity_plus's stream handler (not served): only the members this code calls.
package connectivity;

import io.flutter.plugin.common.EventChannel;

public class ConnectivityStreamHandler {
    public static class Connectivity {
        public Object manager;
    }

    public EventChannel.EventSink eventSink;
    public Connectivity connectivity;
}
