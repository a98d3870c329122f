package player;

import java.util.ArrayList;

// The timelines of a playlist's items, their periods held in order.
public class PlaylistTimeline extends PlaybackTimeline {
    public final PlaybackTimeline[] timelines;

    public PlaylistTimeline(PlaybackTimeline... timelines) {
        super(new ArrayList<>());
        this.timelines = timelines;
        for (PlaybackTimeline timeline : timelines) {
            periods.addAll(timeline.periods);
        }
    }
}
