/*
 * Runnable that sends a device orientation to the scanner's Flutter event stream, as the name
 * given by OrientationMapper.toName. Both kinds do the same work; kind only selects a switch
 * branch. Nothing is sent while the scanner's event sink is null.
 */
package app.scanner;

import app.utils.OrientationMapper;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.EventChannel;

public final class OrientationUpdateRunnable implements Runnable {
    public final int kind;
    public final MobileScanner owner;
    public final PlatformChannel.DeviceOrientation orientation;

    public OrientationUpdateRunnable(MobileScanner mobileScanner, PlatformChannel.DeviceOrientation deviceOrientation, int i) {
        this.kind = i;
        this.owner = mobileScanner;
        this.orientation = deviceOrientation;
    }

    @Override // java.lang.Runnable
    public final void run() {
        EventChannel.EventSink eventSink;
        EventChannel.EventSink eventSink2;
        int i = this.kind;
        MobileScanner mobileScanner = this.owner;
        // The orientation was fixed at construction, so a delayed run reports the value from when
        // it was created, not the current one.
        PlatformChannel.DeviceOrientation deviceOrientation = this.orientation;
        switch (i) {
            case 0:
                // The sink is read at run time, so if it is detached before the run the event is
                // dropped.
                eventSink2 = mobileScanner.eventSink;
                if (eventSink2 != null) {
                    eventSink2.success(OrientationMapper.toName(deviceOrientation));
                    break;
                }
                break;
            default:
                eventSink = mobileScanner.eventSink;
                if (eventSink != null) {
                    eventSink.success(OrientationMapper.toName(deviceOrientation));
                    break;
                }
                break;
        }
    }
}
