/*
 * Recording states, each with a fixed integer code from 0 to 2.
 */
package recording;

public enum RecordingEvent {
    PAUSE(0),
    RECORD(1),
    STOP(2);

    public final int value;

    RecordingEvent(int value) {
        this.value = value;
    }
}
