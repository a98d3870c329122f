/*
 * Holds the current playback snapshot and notifies listeners when a new snapshot arrives.
 * updatePlaybackInfo installs the snapshot first. It then sends event 0 if the timeline object
 * changed, and after that event 11 if a position discontinuity was flagged. The first snapshot
 * holds an empty playlist timeline and a period id built from null and -1.
 */
package player;

import analytics.EventReporter;
import android.view.Surface;
import app.media.task.ListenerEvent;
import java.util.ArrayList;
import java.util.List;
import source.PeriodId;

public class PlayerEngine {
    public int pendingOperationAcks;
    public int pendingDiscontinuityReason;
    public boolean pendingDiscontinuity;
    public int pendingPlayWhenReadyReason;
    public MediaItemInfo playbackInfo = new MediaItemInfo(new PlaylistTimeline(), new PeriodId(null, -1), 0, 0);
    public int maskingWindowIndex;
    public long maskingWindowPositionMs;
    public List mediaHolders = new ArrayList();
    // Reused for each period look-up.
    public PeriodWindow period = new PeriodWindow(null, 0);
    public EventReporter eventReporter = new EventReporter();
    public ListenerSet listeners = new ListenerSet();
    public Surface videoSurface;

    public void updatePlaybackInfo(MediaItemInfo playbackInfo, int timelineChangeReason, int playWhenReadyChangeReason,
            boolean seekProcessed, boolean positionDiscontinuity, int discontinuityReason, long discontinuityPositionMs,
            int mediaItemTransitionReason) {
        MediaItemInfo previous = this.playbackInfo;
        this.playbackInfo = playbackInfo;
        // This is a reference comparison, so an equal but distinct timeline object still fires
        // event 0.
        if (previous.timeline != playbackInfo.timeline) {
            listeners.sendEvent(0, new ListenerEvent(timelineChangeReason, playbackInfo.timeline));
        }
        if (positionDiscontinuity) {
            // The event's type field carries the discontinuity reason, and its data carries the
            // position in milliseconds.
            listeners.sendEvent(11, new ListenerEvent(discontinuityReason, discontinuityPositionMs));
        }
    }

    public void setVideoSurface(Surface surface) {
        videoSurface = surface;
    }
}
