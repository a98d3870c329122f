package frames;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

// Holds frames until a sink is attached, then hands them on in order.
public class FrameQueue {
    public final Queue<FrameData> pending = new ConcurrentLinkedQueue<>();
    // -1 until a sink is attached.
    public int state = -1;
    public FrameSink sink;

    public void attach(FrameSink sink) throws IOException {
        this.sink = sink;
        state = 0;
        drain();
    }

    public void drain() throws IOException {
        for (FrameData frame = pending.poll(); frame != null; frame = pending.poll()) {
            sink.encode(frame.data);
        }
    }
}
