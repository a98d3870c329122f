/*
 * Immutable recording settings: the output file path, the sample rate in Hz, and the channel
 * count, where 1 means mono.
 */
package recorder;

public class RecordingConfig {
    public final String path;
    public final int sampleRate;
    public final int channels;

    public RecordingConfig(String path, int sampleRate, int channels) {
        this.path = path;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }
}
