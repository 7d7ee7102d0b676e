// Stand-in for the Flutter engine's BinaryMessenger (not the real one): it carries method calls
// as they are, with no codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Sets (or, with null, clears) the handler of the Dart side's calls on a channel. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the app to the Dart side. */
    void invokeMethod(String channel, String method, Object arguments);
}
