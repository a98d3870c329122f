package messaging;

// The reply side of a method channel call, or an event sink.
public interface MethodChannelResult {
    void success(Object result);

    void error(String code, String message, Object details);
}
