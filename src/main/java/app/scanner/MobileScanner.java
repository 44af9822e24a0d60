package app.scanner;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import app.tasks.DispatchTask;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.EventChannel;

import refresh.Refresher;

/**
 * The scanner's orientation side: device and display listeners call refresh(), which sends the
 * display orientation to Dart on the scanner event channel when it changes. isProcessing is set
 * while a frame is analysed and cleared by DispatchTask kind 7.
 */
public final class MobileScanner implements Refresher {
    public final Activity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DispatchTask updateRunnable = new DispatchTask(this, 5);
    public final DeviceOrientationListener deviceListener;
    public final DisplayOrientationListener displayListener;
    public EventChannel.EventSink eventSink;
    public int rotation = -1;
    public boolean isProcessing;
    private PlatformChannel.DeviceOrientation last;

    public MobileScanner(Activity activity) {
        this.activity = activity;
        this.deviceListener = new DeviceOrientationListener(this, activity);
        this.displayListener = new DisplayOrientationListener(this);
    }

    public void start(EventChannel.EventSink sink) {
        this.eventSink = sink;
        this.last = null;
        resume();
    }

    /** Listens for turns again and reports the current orientation. */
    public void resume() {
        if (deviceListener.canDetectOrientation()) {
            deviceListener.enable();
        }
        ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(displayListener, handler);
        refresh();
    }

    public void stop() {
        deviceListener.disable();
        ((DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(displayListener);
        handler.removeCallbacks(updateRunnable);
        this.eventSink = null;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void refresh() {
        PlatformChannel.DeviceOrientation orientation;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                orientation = PlatformChannel.DeviceOrientation.LANDSCAPE_LEFT;
                break;
            case Surface.ROTATION_180:
                orientation = PlatformChannel.DeviceOrientation.PORTRAIT_DOWN;
                break;
            case Surface.ROTATION_270:
                orientation = PlatformChannel.DeviceOrientation.LANDSCAPE_RIGHT;
                break;
            default:
                orientation = PlatformChannel.DeviceOrientation.PORTRAIT_UP;
                break;
        }
        if (orientation != last) {
            last = orientation;
            handler.post(new OrientationUpdateRunnable(this, orientation, 0));
        }
    }
}
