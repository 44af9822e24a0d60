package app.utils;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public final class OrientationMapper {
    private OrientationMapper() {
    }

    /**
     * The wire name Dart reads, e.g. "PORTRAIT_UP".
     */
    public static String toName(PlatformChannel.DeviceOrientation orientation) {
        return orientation.name();
    }
}
