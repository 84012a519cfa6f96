/*
 * Stand-in for the Flutter embedding, which no registry here serves: a call over a method channel,
 * its method's name and its arguments as Flutter's standard values (maps, lists, strings, numbers).
 */
package io.flutter.plugin.common;

public final class MethodCall {
    public final String method;
    /**
     * No argument(key) accessor here, unlike Flutter's MethodCall.
     */
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
