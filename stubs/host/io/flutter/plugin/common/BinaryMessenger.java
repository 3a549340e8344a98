// Stand-in for the Flutter engine's BinaryMessenger (a host program that no registry serves). The
// platform side sets a handler per channel name; the other three calls are the Dart app's part.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /**
     * Sets a channel's handler, a MethodChannel.MethodCallHandler or an EventChannel.StreamHandler;
     * null removes it.
     */
    void setMessageHandler(String channel, Object handler);

    /**
     * Dart side: calls a method on a method channel; its reply goes to result (notImplemented when
     * the channel has no handler).
     */
    void invokeMethod(String channel, String method, Object arguments, MethodChannel.Result result);

    /**
     * Dart side: listens to an event channel; its events go to events.
     */
    void listen(String channel, Object arguments, EventChannel.EventSink events);

    /**
     * Dart side: cancels the listening on an event channel.
     */
    void cancel(String channel, Object arguments);
}
