package app.media.task;

// What a player listener receives.
public class ListenerEvent {
    public final int type;
    public final Object data;

    public ListenerEvent(int type, Object data) {
        this.type = type;
        this.data = data;
    }
}
