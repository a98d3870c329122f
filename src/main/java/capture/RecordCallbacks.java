/*
 * Routes recording errors to the event sink holder, which delivers them on the main looper.
 */
package capture;

import bridge.EventSinkHolder;

public class RecordCallbacks {
    public final EventSinkHolder events;

    public RecordCallbacks(EventSinkHolder events) {
        this.events = events;
    }

    public void onError(Exception error) {
        events.sendError(error);
    }
}
