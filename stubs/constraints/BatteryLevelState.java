// Stand-in for WorkManager's constraint tracker tag holder (not served under this name): only the members this code calls.
package constraints;

public final class BatteryLevelState {
    public static final String TAG = "BatteryNotLowTracker";

    private BatteryLevelState() {
    }
}
