// Stand-in for media3's RtspTrackTiming (not served): only the members this code calls.
package E0;

public final class K_2 {
    public static g3.g0_2 a(android.net.Uri uri, String rtpInfo) {
        return null;
    }
}
