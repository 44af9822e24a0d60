// Stand-in for video_player's pigeon AndroidVideoPlayerApi (not served): only the members this code calls.
package io.flutter.plugins.videoplayer;

public class AndroidVideoPlayerApi {
    public static Object g() { return null; }
}
