/*
 * Recorder lifecycle: start sets Recording and stop sets Stopped, which is also the initial value.
 */
package recorder;

public enum RecorderState {
    Recording,
    Paused,
    Stopped
}
