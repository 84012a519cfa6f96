/*
 * Stand-in for the Flutter embedding, which no registry here serves: a named channel of method calls
 * over the engine's messenger, in both directions.
 */
package io.flutter.plugin.common;

public class MethodChannel {
    /** Answers the calls that Dart makes over the channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one call: its value, an error, or that the method is not implemented. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Calls the method on Dart's side of the channel. */
    public void invokeMethod(String method, Object arguments) {
        // Runs Dart's listener at once on this thread; Flutter's engine delivers it later.
        messenger.sendToDart(name, new MethodCall(method, arguments));
    }
}
