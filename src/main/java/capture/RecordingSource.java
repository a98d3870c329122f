/*
 * Opens an AudioRecord on the microphone sized to the platform's minimum buffer and hands out each
 * read as a copy of exactly the bytes read. The MediaFormat must carry a sample rate and a channel
 * count. Any channel count other than 1 is recorded as stereo. The constructor does not start
 * capture.
 */
package capture;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import java.util.Arrays;
import recorder.RecordingConfig;

// 16-bit audio from the microphone in the format's rate and channel count.
public class RecordingSource {
    public final AudioRecord audioRecord;
    private final byte[] buffer;

    public RecordingSource(RecordingConfig config, MediaFormat format) {
        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelMask = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1
                ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // A single read never exceeds this size, so one buffer is reused for every read.
        buffer = new byte[bufferSize];
    }

    // The bytes of one read; empty when it gave none.
    public byte[] read() {
        int read = audioRecord.read(buffer, 0, buffer.length);
        // Copying lets callers keep the array while the shared buffer is overwritten. A zero or
        // negative result, which AudioRecord uses for errors, yields an empty array.
        return read > 0 ? Arrays.copyOf(buffer, read) : new byte[0];
    }

    public void stop() {
        // Release follows stop, and the AudioRecord cannot be used after it.
        audioRecord.stop();
        audioRecord.release();
    }
}
