/*
 * Supplies a long millisecond value, which ticket checks compare for equality.
 */
package app.tracking;

public interface OffsetProvider {
    public long getOffsetMillis();
}
