package buffer;

import java.util.ArrayList;
import java.util.List;
import session.RtspSessionTask;

// Holds recorded chunks until a sink is attached, then sends them on in order.
public class AudioChunkBuffer {
    public final List<byte[]> chunks = new ArrayList<>();
    // -1 until a sink is attached.
    public volatile int state = -1;
    public RtspSessionTask sink;

    public void attach(RtspSessionTask sink) {
        this.sink = sink;
        state = 0;
        drain();
    }

    public void drain() {
        synchronized (chunks) {
            for (byte[] chunk : chunks) {
                sink.send(chunk);
            }
            chunks.clear();
        }
    }
}
