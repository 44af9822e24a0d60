// Stand-in for datatransport's DefaultScheduler critical-section lambda (not served): only the members this code calls.
package app.runtime;

import persistence.GuardedSection;

public class ScheduleTask implements GuardedSection {
    public ScheduleTask(Object scheduler, Object context, Object event, int kind) {}

    public Object execute() {
        return null;
    }
}
