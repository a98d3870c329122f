/*
 * Drives one RTSP session at a time. load closes any earlier session, then creates and starts a
 * new one. The session calls back here when its timeline is ready or when it fails. The loading
 * flag blocks another load until playback starts or an error clears it.
 */
package client;

import android.net.Uri;
import android.os.Handler;
import collect.FixedList;
import collect.TrackList;
import headers.HeaderBuilder;
import java.io.IOException;
import messaging.MethodChannelResult;
import player.RtspException;
import rtsp.RangeValue;
import rtsp.RtspState;

// Plays an RTSP uri; media bytes and errors go to the event sink. Runs on the thread of its handler.
public class RtspClient extends HeaderBuilder {
    public final Handler handler;
    public final MethodChannelResult eventSink;
    public boolean loading;
    public RtspState session;
    public RangeValue timing;
    public TrackList tracks;
    public long startUs;
    public FixedList timings;

    public RtspClient(Handler handler, MethodChannelResult eventSink) {
        super(0);
        this.handler = handler;
        this.eventSink = eventSink;
    }

    public void load(Uri uri) throws IOException {
        // A load already in progress makes this a no-op, and this uri is dropped rather than
        // queued.
        if (loading) {
            return;
        }
        loading = true;
        if (session != null) {
            session.close();
        }
        session = new RtspState(handler, uri, this, eventSink);
        try {
            session.start();
        } catch (IOException e) {
            // A failed start goes through the same path as later failures, so loading is cleared
            // again.
            onSessionError(e.getMessage(), e);
        }
    }

    @Override
    public void onTimelineReady(RangeValue timing, TrackList tracks) {
        this.timing = timing;
        this.tracks = tracks;
        // Every track is queued for setup before setup resumes. Each element is cast to Uri, so
        // any other element type throws ClassCastException.
        for (Object track : tracks) {
            session.setupQueue.add((Uri) track);
        }
        session.continueSetup();
    }

    @Override
    public void onSessionError(String message, Throwable cause) {
        loading = false;
        // Wraps the message and cause into an RtspException before handing it to the session's
        // receiver.
        session.receiver.sendError(RtspException.create(message, cause));
    }

    public void onPlaybackStarted(long startUs, FixedList timings) {
        this.startUs = startUs;
        this.timings = timings;
        loading = false;
    }

    public void onPlaybackError(Exception error) {
        loading = false;
        session.receiver.sendError(error);
    }
}
