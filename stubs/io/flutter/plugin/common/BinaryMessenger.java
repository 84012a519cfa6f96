/*
 * Stand-in for the Flutter embedding, which no registry here serves: the engine's messenger between
 * the platform side and Dart. The platform side's channels register their handlers on it by the
 * channel's name; what they send goes out to whoever listens on Dart's side.
 */
package io.flutter.plugin.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    /** Dart's side, which hears the calls that the platform side sends over each channel. */
    public interface DartListener {
        void onCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final DartListener dart;

    public BinaryMessenger(DartListener dart) {
        this.dart = dart;
    }

    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * A call from Dart: the channel's handler answers it through the result; a channel with no
     * handler answers not implemented, and a handler that throws answers an error.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            // Flutter's channels reply with e.getMessage() and the stack trace as details; here
            // toString() and null.
            result.error("error", e.toString(), null);
        }
    }

    void sendToDart(String channel, MethodCall call) {
        dart.onCall(channel, call);
    }
}
