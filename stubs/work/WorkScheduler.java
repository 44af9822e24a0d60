// Stand-in for datatransport's SynchronizationGuard (not served): only the members this code calls.
package work;

import persistence.GuardedSection;

public class WorkScheduler {
    public Object execute(GuardedSection section) {
        return null;
    }
}
