// Stand-in for media3's CueEncoder (not served): only the members this code calls.
package encoding;

import java.util.List;

public final class ServiceCallback {
    public static byte[] encode(long durationUs, List<?> cues) {
        return new byte[0];
    }
}
