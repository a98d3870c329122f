package seek;

/**
 * A SeekableSource that returns its fixed duration and always reports that it cannot seek.
 */
public class UnseekableSource implements SeekableSource {
    public final long durationUs;

    public UnseekableSource(long durationUs) {
        this.durationUs = durationUs;
    }

    @Override
    public long getDurationUs() {
        return durationUs;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }
}
