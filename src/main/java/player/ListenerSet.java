package player;

import app.media.task.ListenerEvent;
import java.util.concurrent.CopyOnWriteArrayList;

// Copy on write, so a listener may add or remove listeners while an event is sent.
public class ListenerSet extends CopyOnWriteArrayList<EventListener> {
    public void sendEvent(int event, ListenerEvent data) {
        for (EventListener listener : this) {
            listener.onEvent(event, data);
        }
    }
}
