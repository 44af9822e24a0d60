package app.tracking;

// Each outcome carries the string it is reported as.
public enum WatchdogOutcome {
    RESTARTED("restarted"),
    ALIVE("alive"),
    DRAINED("drained"),
    STOOD_DOWN("stood_down"),
    NOTHING("none"),
    BLOCKED("blocked");

    private final String wire;

    WatchdogOutcome(String wire) {
        this.wire = wire;
    }

    /**
     * Returns the reported string; NOTHING reports as none, not as its constant name.
     */
    public final String getWire() {
        return wire;
    }
}
