/*
 * Fills a table indexed by MotionState ordinal with case numbers 1 to 3.
 */
package app.tracking;

// Ordinal-to-case table for switches over MotionState.
public abstract class LocationStateMap {
    public static final int[] SWITCH_MAP;

    static {
        // Slots left at 0 mean no case; each catch keeps the table usable if a constant is absent
        // at run time.
        int[] map = new int[MotionState.values().length];
        try {
            map[MotionState.MOVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[MotionState.STATIONARY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[MotionState.UNKNOWN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        SWITCH_MAP = map;
    }
}
