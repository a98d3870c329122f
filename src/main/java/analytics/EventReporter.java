/*
 * Stamps media periods with the elapsed-realtime clock and sends analytics events, each carrying
 * such a stamp, to every registered listener.
 */
package analytics;

import android.os.SystemClock;
import app.media.task.ListenerEvent;
import channel.AnalyticsEvent;
import player.ListenerSet;
import source.MediaPeriodRef;

public class EventReporter {
    public final PeriodQueue periodQueue = new PeriodQueue();
    public final ListenerSet listeners = new ListenerSet();

    public EventTime eventTimeFor(MediaPeriodRef period) {
        // Uses the clock since boot, so stamps keep their order across wall-clock changes.
        return new EventTime(SystemClock.elapsedRealtime(), period);
    }

    public void report(EventTime eventTime, int event, AnalyticsEvent analyticsEvent) {
        // The listener receives the analytics type as the event's type and the EventTime as its
        // data.
        listeners.sendEvent(event, new ListenerEvent(analyticsEvent.type, eventTime));
    }
}
