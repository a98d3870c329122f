package app.media.task;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import messaging.MethodChannelResult;
import static org.robolectric.Shadows.shadowOf;

// Records what reaches an event sink: the value of a success, or {code, message, details} of an error.
class Sink implements MethodChannelResult {
    final List<Object> calls = new ArrayList<>();

    @Override
    public synchronized void success(Object result) {
        calls.add(result);
    }

    @Override
    public synchronized void error(String code, String message, Object details) {
        calls.add(new Object[] {code, message, details});
    }

    // Posts the task as a caller does and runs the main looper.
    static void postAndIdle(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
