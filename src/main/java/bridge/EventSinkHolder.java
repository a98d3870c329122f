package bridge;

import android.os.Handler;
import android.os.Looper;

import app.media.task.DispatchTask;
import messaging.MethodChannelResult;
import recording.RecordingEvent;

// Hands recording state and errors to the event sink on the main looper, whatever thread sends them.
public class EventSinkHolder {
    public MethodChannelResult eventSink;

    public void send(RecordingEvent event) {
        new Handler(Looper.getMainLooper()).post(new DispatchTask(16, this, event));
    }

    public void sendError(Exception error) {
        new Handler(Looper.getMainLooper()).post(new DispatchTask(17, this, error));
    }
}
