// Stand-in for media3's Player.Listener (not served): only the members this code calls.
package player;

public interface PlayerListener {
    void onMediaMetadataChanged(TrackMetadata metadata);

    void onAudioAttributesChanged(AudioSettings attributes);
}
