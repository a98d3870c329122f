/*
 * Robolectric tests for audio recording jobs. feed installs a ShadowAudioRecord source that gives
 * a set number of bytes of one constant sample. Each test starts an AudioRecorder or a RecordTask
 * and waits for the source to drain. It then pauses, resumes or stops, and checks the WAV file and
 * the values sent to the sink or channel. Recording runs off the test thread, so the await helpers
 * poll with short sleeps and idle the main looper where results are posted.
 */
package app.media.task;

import static app.media.task.Sink.postAndIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import bridge.EventSinkHolder;
import capture.RecordCallbacks;
import capture.RecordTask;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import recorder.AudioRecorder;
import recorder.OutputFormat;
import recorder.RecorderState;
import recorder.RecordingConfig;
import session.RtspSessionTask;

@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    /**
     * Bytes the fake microphone still has to give; awaitFed waits for this to reach 0.
     */
    private final AtomicInteger remaining = new AtomicInteger();
    /**
     * Counts source reads, so a count that stops growing shows that pausing stopped reading.
     */
    private final AtomicInteger reads = new AtomicInteger();
    private final Sink sink = new Sink();
    private final List<Map> chunks = new ArrayList<>();

    // The microphone gives this many bytes of the sample 16384, then nothing.
    private void feed(int bytes) {
        remaining.set(bytes);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                // Rounded down to an even count so that only whole 16-bit samples are given: 4001
                // bytes left and size 4096 yield 4000.
                int read = Math.min(size, remaining.get()) & ~1;
                for (int index = 0; index < read; index += 2) {
                    // The little-endian bytes 0x00, 0x40 make the sample 0x4000, which is 16384.
                    data[offset + index] = 0;
                    data[offset + index + 1] = 0x40;
                }
                remaining.addAndGet(-read);
                return read;
            }
        });
    }

    private void awaitFed() throws InterruptedException {
        // Gives up after 500 tries of 10 ms, about 5 s, so a stalled recorder fails the later
        // assertions instead of hanging.
        for (int tries = 0; tries < 500 && remaining.get() > 0; tries++) {
            Thread.sleep(10);
        }
    }

    private void awaitSink(int calls) throws InterruptedException {
        for (int tries = 0; tries < 500 && sink.calls.size() < calls; tries++) {
            Thread.sleep(10);
            // Sink calls are posted to the main looper, so it is idled on each try.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertWav(File file, int dataLength) throws Exception {
        // Offsets follow the 44-byte WAV header: 4 is the RIFF size, 20 the format, 22 the
        // channels, 24 the sample rate, 34 the bits per sample and 40 the data size.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav.array(), 0, 4));
        assertEquals("WAVEfmt ", new String(wav.array(), 8, 8));
        assertEquals(36 + dataLength, wav.getInt(4));
        assertEquals(1, wav.getShort(20));
        assertEquals(1, wav.getShort(22));
        assertEquals(16000, wav.getInt(24));
        assertEquals(16, wav.getShort(34));
        assertEquals(dataLength, wav.getInt(40));
        assertEquals(44 + dataLength, wav.capacity());
        // Every sample after the header must be the fed value.
        for (int index = 44; index < wav.capacity(); index += 2) {
            assertEquals(16384, wav.getShort(index));
        }
    }

    @Test
    public void recorderWritesWavAndReportsEachChunk() throws Exception {
        File file = File.createTempFile("rec", ".wav");
        AudioRecorder recorder = new AudioRecorder();
        // Keeps the arguments of onAudioChunk calls only; any other method adds null.
        recorder.channel = (method, arguments, result) -> chunks.add(method.equals("onAudioChunk") ? (Map) arguments : null);
        feed(32000);
        recorder.start(new RecordingConfig(file.getPath(), 16000, 1), OutputFormat.WAV);
        awaitFed();
        recorder.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertWav(file, 32000);
        // The expected 0.5 equals 16384 / 32768, the constant sample against 16-bit full scale.
        assertEquals(0.5, (Double) chunks.get(0).get("normalisedRms"), 0.001);
        // One second of 16-bit mono audio at 16000 Hz.
        assertEquals(1000L, chunks.get(chunks.size() - 1).get("recordedDuration"));
    }

    @Test
    public void pcmChunksWaitForTheSinkAndPauseStopsReading() throws Exception {
        AudioRecorder recorder = new AudioRecorder();
        recorder.channel = (method, arguments, result) -> chunks.add((Map) arguments);
        feed(4000);
        recorder.start(new RecordingConfig(null, 16000, 1), OutputFormat.PCM);
        awaitFed();
        // Sets the state directly, then idles so that chunks already posted reach the list.
        recorder.state = RecorderState.Paused;
        shadowOf(Looper.getMainLooper()).idle();
        // The sink is attached only after chunks were made, yet the bytes of every chunk must
        // reach it, in order.
        recorder.chunkBuffer.attach(new RtspSessionTask(sink, null));
        awaitSink(chunks.size());
        assertEquals(chunks.size(), sink.calls.size());
        for (int index = 0; index < chunks.size(); index++) {
            assertEquals(chunks.get(index).get("bytes"), sink.calls.get(index));
        }
        // No reads may happen while paused, checked over 50 ms.
        int readsWhenPaused = reads.get();
        Thread.sleep(50);
        assertEquals(readsWhenPaused, reads.get());
        recorder.stop();
    }

    @Test
    public void chunkWithoutChannelIsAnError() {
        IllegalStateException error = assertThrows(IllegalStateException.class,
                () -> postAndIdle(new DispatchTask(22, new AudioRecorder(), new HashMap())));
        assertTrue(error.getMessage().contains("channel"));
    }

    private RecordTask recordTask(String path) {
        EventSinkHolder events = new EventSinkHolder();
        events.eventSink = sink;
        return new RecordTask(new RecordingConfig(path, 16000, 1), new RecordCallbacks(events));
    }

    @Test
    public void recordTaskRecordsPausesAndStops() throws Exception {
        File file = File.createTempFile("task", ".wav");
        RecordTask task = recordTask(file.getPath());
        // A no-op callback, so pausing needs nothing more from the test.
        task.pauseCallback = () -> { };
        CountDownLatch latch = new CountDownLatch(1);
        feed(6400);
        // The task runs on its own thread, and the test waits up to 5 s on the latch it hands to
        // the task.
        Thread thread = new Thread(new DispatchTask(13, task, latch));
        thread.start();
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        awaitFed();
        task.pause();
        awaitSink(2);
        int readsWhenPaused = reads.get();
        Thread.sleep(50);
        assertEquals(readsWhenPaused, reads.get());
        task.resume();
        // Polls for at most about 5 s until reads grow again after resume.
        for (int tries = 0; tries < 500 && reads.get() == readsWhenPaused; tries++) {
            Thread.sleep(10);
        }
        assertTrue(reads.get() > readsWhenPaused);
        task.stop();
        thread.join(5000);
        awaitSink(3);
        // The sink must receive exactly these three values in this order, and the file must still
        // hold all 6400 fed bytes.
        assertEquals(List.of(1, 0, 2), sink.calls);
        assertWav(file, 6400);
    }

    @Test
    public void recordTaskSetupFailureReachesTheSink() throws Exception {
        CountDownLatch latch = new CountDownLatch(1);
        // The output path lies in a directory that does not exist, so setup fails, and the failure
        // must reach the sink with "-1" as its first element.
        new Thread(new DispatchTask(13, recordTask("/no/such/dir/out.wav"), latch)).start();
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        awaitSink(1);
        assertEquals("-1", ((Object[]) sink.calls.get(0))[0]);
    }
}
