package rtsp;

import android.os.Handler;
import android.os.HandlerThread;
import app.media.task.DispatchTask;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import text.HeaderParser;

// Writes messages on a thread of its own, so the session's thread never blocks on the socket.
public class RtspWriter {
    public final OutputStream output;
    public final HandlerThread thread = new HandlerThread("rtsp-writer");
    private final Handler handler;

    public RtspWriter(OutputStream output) {
        this.output = output;
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void send(List lines) {
        byte[] bytes = new HeaderParser(RtspPatterns.LINE_SEPARATOR).join(lines).getBytes(StandardCharsets.UTF_8);
        handler.post(new DispatchTask(this, bytes, lines));
    }
}
