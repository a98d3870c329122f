package rtsp;

import android.os.Handler;
import collect.CommonTags;

// Sends OPTIONS every 30 s so that the server keeps the session.
public class KeepAliveTask implements Runnable {
    public final RtspState state;
    public final Handler handler;
    public boolean scheduled;

    public KeepAliveTask(RtspState state) {
        this.state = state;
        this.handler = state.handler;
    }

    @Override
    public void run() {
        state.messageChannel.send(state.messageChannel.buildRequest(4, state.sessionId, CommonTags.EMPTY, state.uri));
        handler.postDelayed(this, 30000L);
    }
}
