// Stand-in for media3's Util.constrainValue (not served): only the members this code calls.
package mediautil;

public final class AlertConstants {
    public static long constrain(long value, long min, long max) {
        return Math.max(min, Math.min(value, max));
    }
}
