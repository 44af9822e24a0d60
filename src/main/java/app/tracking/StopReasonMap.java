/*
 * Maps the two listed TrackingStopReason ordinals to cases 1 and 2.
 */
package app.tracking;

// Ordinal-to-case table for switches over TrackingStopReason.
public abstract class StopReasonMap {
    public static final int[] SWITCH_MAP;

    static {
        // Every other stop reason keeps 0, the no-case value; a constant absent at run time is
        // skipped by its catch.
        int[] map = new int[TrackingStopReason.values().length];
        try {
            map[TrackingStopReason.LOCATION_ACCURACY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[TrackingStopReason.PRECISE_LOCATION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        SWITCH_MAP = map;
    }
}
