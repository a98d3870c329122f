package androidx.datastore.preferences.protobuf;

import java.io.IOException;

// The error that ends RTSP playback.
public class k_2 extends IOException {
    public k_2(String message) {
        super(message);
    }

    public k_2(Throwable cause) {
        super(cause);
    }
}
