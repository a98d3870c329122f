/*
 * Robolectric tests that each hand a value to a callback object and check that it arrives
 * unchanged. The value goes either through a DispatchTask run by postAndIdle or through the
 * object's own posting method. Several tests check that the sink is still empty before the main
 * looper is idled. This shows that delivery is posted there rather than done on the caller's
 * thread.
 */
package app.media.task;

import static app.media.task.Sink.postAndIdle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import bridge.EventSinkHolder;
import channel.ResultWrapper;
import files.SaveResultHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import recording.RecordingEvent;
import session.RtspSessionTask;
import util.SyncedCounter;

@RunWith(RobolectricTestRunner.class)
public class CallbackJobsTest {
    @Test
    public void bufferSizeReachesTheListener() {
        SyncedCounter counter = new SyncedCounter();
        counter.value = 42;
        int[] heard = {0};
        // The job reads the counter's value and hands it to the listener.
        postAndIdle(new DispatchTask(1, counter, (listener.ValueListener) value -> heard[0] = value));
        assertEquals(42, heard[0]);
    }

    @Test
    public void fontReachesTheCallback() {
        Typeface[] heard = {null};
        // The job passes the given Typeface itself to the callback.
        postAndIdle(new DispatchTask(8, (font.FontCallback) typeface -> heard[0] = typeface, Typeface.MONOSPACE));
        assertSame(Typeface.MONOSPACE, heard[0]);
    }

    @Test
    public void sessionTaskSendsBytesAndErrorsOnTheMainLooper() {
        Sink sink = new Sink();
        RtspSessionTask task = new RtspSessionTask(sink, null);
        IOException error = new IOException("lost");
        task.send(new byte[] {1, 2});
        task.sendError(error);
        // Nothing has arrived before idling, so both calls are posted to the main looper.
        assertTrue(sink.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[] {1, 2}, (byte[]) sink.calls.get(0));
        // An error arrives as {"-1", message, exception}.
        assertArrayEquals(new Object[] {"-1", "lost", error}, (Object[]) sink.calls.get(1));

        // With no event sink, later posts are dropped and the count stays at 2.
        task.eventSink = null;
        task.send(new byte[] {3});
        task.sendError(error);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, sink.calls.size());
    }

    @Test
    public void recordingStateAndErrorsReachTheSink() {
        Sink sink = new Sink();
        EventSinkHolder holder = new EventSinkHolder();
        holder.eventSink = sink;
        IllegalStateException error = new IllegalStateException("busy");
        holder.send(RecordingEvent.STOP);
        holder.sendError(error);
        shadowOf(Looper.getMainLooper()).idle();
        // holder.send delivers this event as the value 2, and errors take the same "-1" form as
        // the session task's errors.
        assertEquals(2, sink.calls.get(0));
        assertArrayEquals(new Object[] {"-1", "busy", error}, (Object[]) sink.calls.get(1));
    }

    @Test
    public void saveResultsReachTheHandler() {
        List<String> heard = new ArrayList<>();
        SaveResultHandler handler = new SaveResultHandler() {
            @Override
            public void onSaved(String path) {
                heard.add(path);
            }

            @Override
            public void onError(String message, String detail) {
                heard.add(message + "|" + detail);
            }
        };
        // A saved file's Uri reaches onSaved as its path, "/data/out.wav".
        postAndIdle(new DispatchTask(18, handler, Uri.parse("file:///data/out.wav")));
        // An exception reaches onError with a fixed message and its own message as the detail.
        postAndIdle(new DispatchTask(19, handler, new IOException("disk full")));
        assertEquals(List.of("/data/out.wav", "Error while saving file|disk full"), heard);
    }

    @Test
    public void resultReachesTheDelegateOnTheMainLooper() {
        Sink sink = new Sink();
        ResultWrapper delegate = new ResultWrapper(null) {
            @Override
            public void success(Object result) {
                sink.success(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                sink.error(code, message, details);
            }
        };
        // success is deferred, so the delegate sees "done" only after the main looper runs.
        new ResultWrapper(delegate).success("done");
        assertTrue(sink.calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("done"), sink.calls);
    }

    @Test
    public void outOfMemoryBecomesAnErrorReply() {
        Sink sink = new Sink();
        ResultWrapper delegate = new ResultWrapper(null) {
            @Override
            public void success(Object result) {
                // Throwing here stands for a result too large to deliver.
                throw new OutOfMemoryError();
            }

            @Override
            public void error(String code, String message, Object details) {
                sink.error(code, message, details);
            }
        };
        // The delegate's OutOfMemoryError becomes an error call with code out_of_memory and null
        // details.
        postAndIdle(new DispatchTask(20, new ResultWrapper(delegate), "huge"));
        assertArrayEquals(new Object[] {"out_of_memory", "Selected files are too large to load into memory.", null},
                (Object[]) sink.calls.get(0));
    }
}
