// Stand-in for datatransport's SynchronizationGuard under this name (not served): only the members this code calls.
package app.transport.store;

import persistence.GuardedSection;

public interface WorkScheduler {
    Object runCriticalSection(GuardedSection section);
}
