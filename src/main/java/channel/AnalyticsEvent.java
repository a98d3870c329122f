/*
 * Carries only an event type number, which EventReporter forwards to listeners.
 */
package channel;

public class AnalyticsEvent {
    public final int type;

    public AnalyticsEvent(int type) {
        this.type = type;
    }
}
