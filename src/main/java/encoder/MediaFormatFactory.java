package encoder;

import android.media.MediaFormat;
import capture.RecordTask;
import pair.EncoderSetup;
import recorder.RecordingConfig;
import video.WavWriter;

public final class MediaFormatFactory {
    // The sink for the recording and the raw audio format it takes.
    public static EncoderSetup createEncoder(RecordingConfig config, RecordTask task) {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, config.sampleRate, config.channels);
        return new EncoderSetup(new WavWriter(config.path, config.sampleRate, config.channels), format);
    }
}
