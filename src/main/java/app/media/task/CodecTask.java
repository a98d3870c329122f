/*
 * Receives MediaCodec's asynchronous callbacks and keeps input and output buffer indices in two
 * FIFO queues in arrival order. Buffer info and format changes are not kept. A codec error is
 * stored rather than thrown. Every write happens under lock, so any thread reading the queues or
 * the error must hold the same lock.
 */
package app.media.task;

import android.media.MediaCodec;
import android.media.MediaFormat;
import java.util.ArrayDeque;

// Queues the buffers a codec offers; a flush drops those offered before it.
public class CodecTask extends MediaCodec.Callback {
    public final Object lock = new Object();
    public boolean isCancelled;
    public long flushingCount;
    public IllegalStateException flushError;
    public final ArrayDeque<Integer> inputBuffers = new ArrayDeque<>();
    public final ArrayDeque<Integer> outputBuffers = new ArrayDeque<>();

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        synchronized (lock) {
            inputBuffers.add(index);
        }
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        synchronized (lock) {
            outputBuffers.add(index);
        }
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException error) {
        synchronized (lock) {
            // Kept for a consumer to check; a later error overwrites an earlier one.
            flushError = error;
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
    }

    /**
     * Drops every index queued so far. Call this once the codec has been flushed, because indices
     * handed out before a flush are no longer valid.
     */
    public void finishFlush() {
        synchronized (lock) {
            inputBuffers.clear();
            outputBuffers.clear();
        }
    }
}
