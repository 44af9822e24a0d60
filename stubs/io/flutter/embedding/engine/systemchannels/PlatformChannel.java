// Stand-in for Flutter's PlatformChannel (not served): only the members this code calls.
package io.flutter.embedding.engine.systemchannels;

public class PlatformChannel {
    public enum DeviceOrientation {
        PORTRAIT_UP,
        PORTRAIT_DOWN,
        LANDSCAPE_LEFT,
        LANDSCAPE_RIGHT
    }
}
