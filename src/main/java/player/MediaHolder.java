/*
 * Holds a mutable playback timeline, null until it is assigned.
 */
package player;

public class MediaHolder {
    public PlaybackTimeline timeline;
}
