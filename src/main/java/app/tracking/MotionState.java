package app.tracking;

/**
 * getWire returns a fixed lowercase string that does not depend on the constant name.
 */
public enum MotionState {
    UNKNOWN("unknown"),
    MOVING("moving"),
    STATIONARY("stationary");
    private final String wire;

    MotionState(String wire) {
        this.wire = wire;
    }

    public String getWire() {
        return this.wire;
    }

}
