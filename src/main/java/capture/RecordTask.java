package capture;

import frames.FrameSink;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import recorder.RecordingConfig;
import recording.RecordingEvent;

// A recording that job 13 runs on its own thread; the other threads pause, resume and stop it.
public class RecordTask {
    public final RecordingConfig config;
    public final RecordCallbacks callbacks;
    public volatile RecordingSource activeSource;
    public final AtomicBoolean pauseRequested = new AtomicBoolean();
    // Told when a pause is asked for; without it the task does not pause.
    public volatile Runnable pauseCallback;
    public final Semaphore resumeSignal = new Semaphore(0);
    private volatile boolean active = true;

    public RecordTask(RecordingConfig config, RecordCallbacks callbacks) {
        this.config = config;
        this.callbacks = callbacks;
    }

    public boolean isActive() {
        return active;
    }

    public void onStarted() {
        callbacks.events.send(RecordingEvent.RECORD);
    }

    public void pause() {
        // A resume or stop that came while running leaves a permit, which must not cut this pause short.
        resumeSignal.drainPermits();
        pauseRequested.set(true);
        if (pauseCallback != null) {
            pauseCallback.run();
        }
    }

    public void resume() {
        pauseRequested.set(false);
        resumeSignal.release();
    }

    // Also wakes a paused task, so that it can end.
    public void stop() {
        active = false;
        resumeSignal.release();
    }

    public void release(RecordingSource source, FrameSink sink) {
        try {
            if (source != null) {
                source.stop();
            }
            if (sink != null) {
                sink.stop();
            }
        } catch (IOException e) {
            callbacks.onError(e);
        }
        callbacks.events.send(RecordingEvent.STOP);
    }
}
