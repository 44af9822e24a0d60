/*
 * Singleton OffsetProvider whose getOffsetMillis always returns 0.
 */
package app.tracking;

public final class ZeroOffset implements OffsetProvider {
    public static final ZeroOffset instance = new ZeroOffset();

    public final long getOffsetMillis() {
        return 0L;
    }

}
