/*
 * Reports a source's duration in microseconds and whether it can seek.
 */
package seek;

public interface SeekableSource {
    long getDurationUs();

    boolean isSeekable();
}
