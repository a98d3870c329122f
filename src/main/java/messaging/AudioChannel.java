package messaging;

// The Dart side of a method channel.
public interface AudioChannel {
    void invokeMethod(String method, Object arguments, MethodChannelResult result);
}
