/*
 * Owns the scanner's Flutter event channel and registers itself as its stream handler in the
 * constructor. onListen stores the sink and onCancel clears it. sendEvent posts the map to the
 * main looper inside a TaskRunner of kind 16.
 */
package app.scanner;

import android.os.Handler;
import android.os.Looper;

import app.tasks2.TaskRunner;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import java.util.Map;

public final class ScannerEventStreamHandler implements EventChannel.StreamHandler {
    public final EventChannel eventChannel;
    public EventChannel.EventSink eventSink;

    public ScannerEventStreamHandler(BinaryMessenger binaryMessenger) {
        EventChannel eventChannel = new EventChannel(binaryMessenger, "dev.steenbakker.mobile_scanner/scanner/event");
        this.eventChannel = eventChannel;
        // Registered during construction, so the sink stays null until Flutter calls onListen.
        eventChannel.setStreamHandler(this);
    }

    // Events are delivered to Flutter on the main thread.
    public final void sendEvent(Map<String, ? extends Object> map) {
        // A new main-looper Handler is made on each call; the event goes out only when the posted
        // task runs.
        new Handler(Looper.getMainLooper()).post(new TaskRunner(16, this, map));
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public void onCancel(Object obj) {
        // A null sink marks that no Dart listener is attached.
        this.eventSink = null;
    }

    @Override // io.flutter.plugin.common.EventChannel.StreamHandler
    public void onListen(Object obj, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }
}
