// Stand-in for WorkManager's network constraint log tag (not in the served 2.10): only the members this code calls.
package app.workconstraints;

public class NetworkConstraintTags {
    public static final String TAG = "WM-NetworkRequestConstraintController";
}
