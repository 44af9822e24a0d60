// Stand-in for Flutter's BinaryMessenger: the engine is not served, so channel messages travel
// in process as objects (a MethodCall or an event value), with a MethodChannel.Result as reply.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    interface BinaryMessageHandler {
        void onMessage(Object message, MethodChannel.Result reply);
    }

    /** Native side: handles what Dart sends on the channel; null removes the handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    /** Native side: sends to Dart on the channel; reply may be null. */
    void send(String channel, Object message, MethodChannel.Result reply);
}
