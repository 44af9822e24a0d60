// Stand-in for WorkManager's ConstraintListener as this code types it: only the members this code calls.
package app.workcontrollers;

public interface ConstraintListener {}
