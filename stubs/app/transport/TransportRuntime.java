// Stand-in for datatransport's DefaultScheduler (not served): only the members this code calls.
package app.transport;

import java.util.logging.Logger;

public class TransportRuntime {
    public interface BackendRegistry {
        Object get(String backendName);
    }

    public static final Logger LOGGER = Logger.getLogger("TransportRuntime");

    public BackendRegistry backendRegistry;
    public Object guard;
}
