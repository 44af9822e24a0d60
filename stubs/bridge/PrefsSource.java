// Stand-in for datatransport's WorkInitializer (not served): only the members this code calls.
package bridge;

import transport.TransportContext;

public class PrefsSource {
    public interface Scheduler {
        void schedule(TransportContext context, int attemptNumber, boolean force);
    }

    public Object store;
    public Scheduler scheduler;
}
