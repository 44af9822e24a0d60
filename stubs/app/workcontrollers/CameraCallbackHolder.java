// Stand-in for a WorkManager holder of a ConstraintTracker (its private lock/listeners): only the members this code calls.
package app.workcontrollers;

import java.util.LinkedHashSet;
import java.util.Set;

public class CameraCallbackHolder {
    public Tracker tracker;

    public static class Tracker {
        public final Object lock = new Object();
        public final Set<ConstraintListener> listeners = new LinkedHashSet<>();

        public void stop() {}
    }
}
