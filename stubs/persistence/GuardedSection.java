// Stand-in for datatransport's SynchronizationGuard.CriticalSection (not served): only the members this code calls.
package persistence;

public interface GuardedSection {
    Object execute();
}
