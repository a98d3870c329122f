/*
 * Pairs a media period with the elapsed-realtime millisecond at which it was stamped.
 */
package analytics;

import source.MediaPeriodRef;

public class EventTime {
    public final long realtimeMs;
    public final MediaPeriodRef period;

    public EventTime(long realtimeMs, MediaPeriodRef period) {
        this.realtimeMs = realtimeMs;
        this.period = period;
    }
}
