/*
 * An IOException built either from a message or around a cause, whose toString then becomes the
 * message.
 */
package androidx.datastore.preferences.protobuf;

import java.io.IOException;

// The error that ends RTSP playback.
public class RtspPlaybackException extends IOException {
    public RtspPlaybackException(String message) {
        super(message);
    }

    public RtspPlaybackException(Throwable cause) {
        super(cause);
    }
}
