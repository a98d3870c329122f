/*
 * Pairs a session with one PlayerTrack, fixed at construction.
 */
package video;

import player.PlayerTrack;

public class TrackSession {
    public final PlayerTrack track;

    public TrackSession(PlayerTrack track) {
        this.track = track;
    }
}
