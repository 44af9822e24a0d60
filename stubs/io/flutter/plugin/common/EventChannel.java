// Stand-in for Flutter's EventChannel over the in-process BinaryMessenger: Dart sends
// MethodCall "listen" / "cancel"; each event reaches Dart as a MethodCall "success", "error"
// (arguments {code, message, details}) or "endOfStream".
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class EventChannel {

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        EventSink sink = new EventSink() {
            @Override
            public void success(Object event) {
                // Events still go out after cancel or endOfStream, unlike Flutter, which drops
                // them.
                messenger.send(name, new MethodCall("success", event), null);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                Map<String, Object> error = new HashMap<>();
                error.put("code", errorCode);
                error.put("message", errorMessage);
                error.put("details", errorDetails);
                messenger.send(name, new MethodCall("error", error), null);
            }

            @Override
            public void endOfStream() {
                messenger.send(name, new MethodCall("endOfStream", null), null);
            }
        };
        messenger.setMessageHandler(name, (message, reply) -> {
            MethodCall call = (MethodCall) message;
            // A repeat listen skips Flutter's onCancel of the earlier stream, and cancel without a
            // stream succeeds instead of erroring.
            if ("listen".equals(call.method)) {
                handler.onListen(call.arguments, sink);
                reply.success(null);
            } else if ("cancel".equals(call.method)) {
                handler.onCancel(call.arguments);
                reply.success(null);
            } else {
                reply.notImplemented();
            }
        });
    }
}
