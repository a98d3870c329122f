/*
 * start sets up a mono or stereo 16-bit AudioRecord at the config's rate. It opens a WAV writer
 * only for WAV output, begins capture, sets the state to Recording and launches a worker thread
 * with a buffer of the minimum size. stop sets the state to Stopped and waits for that thread to
 * end. Only then does it stop and release the recorder and stop the writer. state is volatile so
 * that a write on one thread is seen on the others.
 */
package recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import app.media.task.DispatchTask;
import buffer.AudioChunkBuffer;
import java.io.IOException;
import messaging.AudioChannel;
import video.WavWriter;

// Records 16-bit audio on a thread of its own into a WAV file, or as chunks for a stream (PCM).
public class AudioRecorder {
    public volatile RecorderState state = RecorderState.Stopped;
    public AudioRecord audioRecord;
    public OutputFormat outputFormat;
    public WavWriter wavWriter;
    public final AudioChunkBuffer chunkBuffer = new AudioChunkBuffer();
    public long recordedBytes;
    public RecordingConfig config;
    public AudioChannel channel;
    private Thread thread;

    public void start(RecordingConfig config, OutputFormat outputFormat) throws IOException {
        this.config = config;
        this.outputFormat = outputFormat;
        // Reset on every start, so each recording counts its bytes from zero.
        recordedBytes = 0;
        int channelMask = config.channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int bufferSize = AudioRecord.getMinBufferSize(config.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (outputFormat == OutputFormat.WAV) {
            wavWriter = new WavWriter(config.path, config.sampleRate, config.channels);
            wavWriter.start();
        }
        // Capture begins only after the writer has started, so audio never arrives before the file
        // is ready.
        audioRecord.startRecording();
        state = RecorderState.Recording;
        thread = new Thread(new DispatchTask(21, this, new byte[bufferSize]), "audio-recorder");
        thread.start();
    }

    public void stop() throws IOException, InterruptedException {
        state = RecorderState.Stopped;
        // The join comes before the AudioRecord is stopped, so the worker cannot be in the middle
        // of a read when the recorder is released.
        thread.join();
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        if (wavWriter != null) {
            wavWriter.stop();
        }
    }
}
