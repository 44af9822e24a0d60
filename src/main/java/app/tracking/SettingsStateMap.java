/*
 * Fills a table indexed by LocationAccuracyState ordinal with case numbers 1 to 3.
 */
package app.tracking;

// Ordinal-to-case table for switches over LocationAccuracyState.
public abstract class SettingsStateMap {
    public static final int[] SWITCH_MAP;

    static {
        // Unlisted states keep 0, meaning no case; each catch keeps the table usable if a constant
        // is absent at run time.
        int[] map = new int[LocationAccuracyState.values().length];
        try {
            map[LocationAccuracyState.SETTINGS_OPENED_UNVERIFIED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[LocationAccuracyState.NOT_APPLICABLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[LocationAccuracyState.UNKNOWN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        SWITCH_MAP = map;
    }
}
