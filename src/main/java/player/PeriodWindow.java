package player;

public class PeriodWindow {
    public Object uid;
    // Where the period starts in its window.
    public long positionInWindow;

    public PeriodWindow(Object uid, long positionInWindow) {
        this.uid = uid;
        this.positionInWindow = positionInWindow;
    }
}
