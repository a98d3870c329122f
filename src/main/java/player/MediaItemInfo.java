/*
 * Immutable snapshot of playback: the timeline, the current period id, and both the requested and
 * the actual position. PlayerEngine swaps whole snapshots and compares their timelines by
 * reference.
 */
package player;

import source.PeriodId;

public class MediaItemInfo {
    public final PlaybackTimeline timeline;
    public final PeriodId periodId;
    public final long requestedPosition;
    public final long position;

    public MediaItemInfo(PlaybackTimeline timeline, PeriodId periodId, long requestedPosition, long position) {
        this.timeline = timeline;
        this.periodId = periodId;
        this.requestedPosition = requestedPosition;
        this.position = position;
    }
}
