/*
 * Instances come only from create, because the constructor is private; the cause may be null.
 */
package player;

import java.io.IOException;

// A malformed or unexpected RTSP message.
public class RtspException extends IOException {
    private RtspException(String message, Throwable cause) {
        super(message, cause);
    }

    public static RtspException create(String message, Throwable cause) {
        return new RtspException(message, cause);
    }
}
