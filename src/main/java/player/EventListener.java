/*
 * Receives an event number and its ListenerEvent from a ListenerSet.
 */
package player;

import app.media.task.ListenerEvent;

public interface EventListener {
    void onEvent(int event, ListenerEvent data);
}
