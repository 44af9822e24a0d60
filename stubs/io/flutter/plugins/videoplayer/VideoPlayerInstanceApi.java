// Stand-in for video_player's pigeon VideoPlayerInstanceApi (not served): only the members this code calls.
package io.flutter.plugins.videoplayer;

public class VideoPlayerInstanceApi {
    public static Object h() { return null; }
}
