/* Stand-in for Flutter's BinaryMessenger: carries method calls by channel name, without a codec. */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from the Dart side on the channel; the reply reaches the given Result. */
    void send(String channel, MethodCall call, MethodChannel.Result reply);
}
