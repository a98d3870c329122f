/*
 * Drives an RTSP client session over one TCP socket. start opens the socket, launches the
 * receiving RtspSessionTask thread and sends OPTIONS. The receiver posts each incoming message to
 * handler, and SETUP and PLAY go out through continueSetup and startPlayback. Every request is
 * built and sent through messageChannel, which numbers it and records it in pendingRequests, and
 * the RtspWriter's thread writes it. close sets state to -1 before closing the socket, so the
 * receiver's failing read is not reported.
 */
package rtsp;

import android.net.Uri;
import android.os.Handler;
import android.util.SparseArray;
import androidx.datastore.preferences.protobuf.RtspPlaybackException;
import client.RtspClient;
import collect.CommonTags;
import collect.TrackList;
import headers.HeaderBuilder;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import messaging.MethodChannelResult;
import session.RtspSessionTask;
import source.RtspResponse;

// One RTSP session over one TCP connection; media arrive interleaved on it.
public class RtspState {
    /**
     * This request sender's number is the next CSeq, so the first request goes out as CSeq 0.
     */
    public final RtspResponse messageChannel = new RtspResponse(0, null, this);
    /**
     * Requests keyed by their CSeq, filled in by messageChannel.send.
     */
    public final SparseArray pendingRequests = new SparseArray();
    /**
     * Both listener fields get the same client in the constructor, and dispatchError picks one by
     * timelineUpdated.
     */
    public HeaderBuilder sessionListener;
    public RtspClient playbackListener;
    // -1 none, 0 init, 1 ready, 2 playing.
    public int state = -1;
    /**
     * Held without user info, since the credentials are kept in userInfo.
     */
    public Uri uri;
    public String[] userInfo;
    public String sessionId;
    public boolean authRequested;
    public AuthInfo authInfo;
    public boolean timelineUpdated;
    public KeepAliveTask keepAliveTask;
    public boolean seekPending;
    public long pendingSeekPosition = RangeValue.UNSET;
    public String userAgent = "app.media";
    public RtspWriter messageSender;
    public final Handler handler;
    /**
     * Track URIs still waiting for SETUP; continueSetup polls one per call.
     */
    public final ArrayDeque<Uri> setupQueue = new ArrayDeque<>();
    public final RtspSessionTask receiver;
    public Socket socket;

    public RtspState(Handler handler, Uri uri, RtspClient listener, MethodChannelResult eventSink) {
        this.handler = handler;
        // Credentials are split off before the URI is stored, so request lines never carry them.
        this.uri = RtspPatterns.removeUserInfo(uri);
        this.userInfo = RtspPatterns.parseUserInfo(uri);
        sessionListener = listener;
        playbackListener = listener;
        receiver = new RtspSessionTask(eventSink, this);
    }

    public void start() throws IOException {
        // 554 is the default RTSP port, used when the URI names none.
        socket = new Socket(uri.getHost(), uri.getPort() == -1 ? 554 : uri.getPort());
        messageSender = new RtspWriter(socket.getOutputStream());
        // input must be set before the thread starts, because run reads from it at once.
        receiver.input = socket.getInputStream();
        new Thread(receiver, "rtsp-receiver").start();
        state = 0;
        // Method 4 is OPTIONS in RtspPatterns' table.
        messageChannel.send(messageChannel.buildRequest(4, sessionId, CommonTags.EMPTY, uri));
    }

    public void close() throws IOException {
        // Set first so that the IOException that closing the socket raises in the receiver is not
        // sent as an error.
        state = -1;
        if (keepAliveTask != null) {
            handler.removeCallbacks(keepAliveTask);
        }
        if (messageSender != null) {
            // quitSafely lets writes already queued run before the writer thread ends.
            messageSender.thread.quitSafely();
        }
        if (socket != null) {
            socket.close();
        }
    }

    // Track n takes the interleaved channels 2n and 2n+1.
    public void continueSetup() {
        Uri track = setupQueue.poll();
        if (track == null) {
            // An empty queue means every track is set up, so PLAY starts from position 0.
            startPlayback(0);
            return;
        }
        // After the poll, this counts the tracks already set up. With 3 tracks, the first poll
        // leaves 2 queued and gives channel 0 (interleaved=0-1), and the next gives 2
        // (interleaved=2-3).
        int channel = 2 * (playbackListener.tracks.size() - setupQueue.size() - 1);
        String transport = "RTP/AVP/TCP;unicast;interleaved=" + channel + "-" + (channel + 1);
        // Method 10 is SETUP, sent to the track's own URI.
        messageChannel.send(messageChannel.buildRequest(10, sessionId,
                new CommonTags(Collections.singletonMap("Transport", transport)), track));
    }

    public void startPlayback(long positionMs) {
        // Locale.US keeps a dot as the decimal separator: 1500 ms gives "npt=1.500-", a range with
        // no end.
        String range = String.format(Locale.US, "npt=%.3f-", positionMs / 1000.0);
        // Method 6 is PLAY, sent to the session URI.
        messageChannel.send(messageChannel.buildRequest(6, sessionId,
                new CommonTags(Collections.singletonMap("Range", range)), uri));
    }

    // Once the timeline was reported the error ends playback, before that the session.
    public static void dispatchError(RtspState state, RtspPlaybackException error) {
        if (state.timelineUpdated) {
            state.playbackListener.onPlaybackError(error);
        } else {
            state.sessionListener.onSessionError(error.getMessage(), error);
        }
    }

    public static TrackList buildTrackList(SessionDescription description, Uri uri) {
        List<Uri> tracks = new ArrayList<>();
        for (CommonTags media : description.media) {
            String control = (String) media.get("control");
            // A missing or "*" control means the media is controlled at the base URI itself.
            tracks.add(control == null || control.equals("*") ? uri : resolve(uri, control));
        }
        return new TrackList(tracks.toArray());
    }

    // A relative reference is taken as below the base uri, as RTSP servers name their tracks.
    static Uri resolve(Uri base, String reference) {
        // Any reference that contains "://" is taken as absolute.
        if (reference.contains("://")) {
            return Uri.parse(reference);
        }
        String text = base.toString();
        return Uri.parse(text.endsWith("/") ? text + reference : text + "/" + reference);
    }
}
