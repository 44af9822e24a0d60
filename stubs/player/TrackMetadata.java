// Stand-in for media3's MediaMetadata (not served): only the members this code calls.
package player;

public class TrackMetadata {
}
