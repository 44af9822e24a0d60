// Stand-in for WorkManager's broadcast-receiver constraint tracker (not served under this name): only the members this code calls.
package constraints;

public class ConstraintReceiverTracker {
    public final int kind;
    private volatile Boolean state;

    public ConstraintReceiverTracker(int kind) {
        this.kind = kind;
    }

    public void setState(Boolean state) {
        this.state = state;
    }

    public Boolean getState() {
        return state;
    }
}
