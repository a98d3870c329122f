package channel;

import android.os.Handler;
import android.os.Looper;

import app.media.task.DispatchTask;
import messaging.MethodChannelResult;

// Passes a result to its delegate on the main looper, whatever thread produced it.
public class ResultWrapper implements MethodChannelResult {
    public final ResultWrapper delegate;

    public ResultWrapper(ResultWrapper delegate) {
        this.delegate = delegate;
    }

    @Override
    public void success(Object result) {
        new Handler(Looper.getMainLooper()).post(new DispatchTask(20, this, result));
    }

    @Override
    public void error(String code, String message, Object details) {
        new Handler(Looper.getMainLooper()).post(() -> delegate.error(code, message, details));
    }
}
