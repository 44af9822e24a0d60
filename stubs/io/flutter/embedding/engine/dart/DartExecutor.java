// Stand-in for Flutter's DartExecutor: no Dart VM runs. It records the entry point it was asked
// to run and routes channel messages in process; the host plays the Dart side through
// sendFromDart and dartHandler.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DartExecutor implements BinaryMessenger {

    /** What Dart receives: the channel, the message and the reply, if any. */
    public interface DartHandler {
        void onMessage(String channel, Object message, MethodChannel.Result reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new TreeMap<>();
    public DartHandler dartHandler;
    public String entrypointLibraryUri;
    public String entrypointFunctionName;
    public List<String> entrypointArgs;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public void executeDartEntrypoint(String libraryUri, String functionName, List<String> args) {
        entrypointLibraryUri = libraryUri;
        entrypointFunctionName = functionName;
        entrypointArgs = args;
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message, MethodChannel.Result reply) {
        if (dartHandler != null) {
            dartHandler.onMessage(channel, message, reply);
        }
    }

    /** The channels that have a native handler. */
    public Iterable<String> channels() {
        return handlers.keySet();
    }

    /** Dart side: sends a message on the channel; with no native handler, reply gets notImplemented. */
    public void sendFromDart(String channel, Object message, MethodChannel.Result reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMessage(message, reply);
        }
    }
}
