/*
 * Robolectric tests that run DispatchTask jobs of several integer kinds against a codec task, the
 * player engine, a track session, a surface holder, a streaming source and a frame queue. Each job
 * is posted to the main looper through Sink.postAndIdle and has run by the time the call returns.
 * The test then checks the target's fields or the strings that the engine's listener gathered in
 * events. JUnit builds a fresh instance per test, so engine and events start empty each time.
 */
package app.media.task;

import static app.media.task.Sink.postAndIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import analytics.EventTime;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import decoder.DecodeStats;
import frames.FrameData;
import frames.FrameQueue;
import frames.FrameSink;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import player.MediaHolder;
import player.MediaItemInfo;
import player.PeriodWindow;
import player.PlaybackTimeline;
import player.PlayerEngine;
import player.PlayerTrack;
import player.PlaylistTimeline;
import player.PositionUpdate;
import seek.SeekableSource;
import source.MediaPeriodRef;
import source.PeriodId;
import source.StreamingSource;
import surface.VideoSurfaceHolder;
import video.TrackMessage;
import video.TrackSession;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    private final PlayerEngine engine = new PlayerEngine();
    private final List<Object> events = new ArrayList<>();

    {
        // Each event becomes one "event:type:data" string, so a whole sequence can be checked with
        // a single list equality.
        engine.listeners.add((event, data) -> events.add(event + ":" + data.type + ":" + data.data));
    }

    @Test
    public void codecFlushFinishesOnTheRunThatReachesZero() throws Exception {
        CodecTask task = new CodecTask();
        // Under Robolectric the raw-audio encoder is a shadow codec, and its callbacks go to the
        // main looper given on the next line.
        MediaCodec codec = MediaCodec.createEncoderByType("audio/raw");
        codec.setCallback(task, new Handler(Looper.getMainLooper()));
        codec.configure(MediaFormat.createAudioFormat("audio/raw", 16000, 1), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        // Idling the looper delivers the input-buffer callbacks, which fill task.inputBuffers
        // before flush is called.
        shadowOf(Looper.getMainLooper()).idle();
        int offered = task.inputBuffers.size();
        assertTrue(offered > 0);
        codec.flush();
        // With a count of 2, the first run should only step it down, so the buffer list is
        // unchanged; the second run reaches zero and restarts the codec.
        task.flushingCount = 2;
        postAndIdle(new DispatchTask(0, task, codec));
        assertEquals(offered, task.inputBuffers.size());
        // The indices of before the flush are dropped, and the restarted codec offers its buffers anew.
        task.inputBuffers.add(-1);
        postAndIdle(new DispatchTask(0, task, codec));
        assertEquals(offered, task.inputBuffers.size());
        assertFalse(task.inputBuffers.contains(-1));
        assertNull(task.flushError);
        // Once the count is already at zero, another run is expected to leave an
        // IllegalStateException in flushError.
        postAndIdle(new DispatchTask(0, task, codec));
        assertTrue(task.flushError instanceof IllegalStateException);

        // A cancelled task is expected to set the count to -1.
        task.isCancelled = true;
        postAndIdle(new DispatchTask(0, task, codec));
        assertEquals(-1, task.flushingCount);
    }

    /**
     * Builds an update flagged as a discontinuity whose playback info names the given period uid,
     * with both positions set to requestedPosition.
     */
    private PositionUpdate update(int acks, PlaybackTimeline timeline, Object uid, long requestedPosition) {
        PositionUpdate update = new PositionUpdate();
        update.operationAcks = acks;
        update.positionDiscontinuity = true;
        update.discontinuityReason = 2;
        update.playbackInfo = new MediaItemInfo(timeline, new PeriodId(uid, -1), requestedPosition, requestedPosition);
        return update;
    }

    @Test
    public void positionUpdateAppliesOnceAllAcksArrive() {
        PlaybackTimeline first = new PlaybackTimeline(List.of(new PeriodWindow("a", 0)));
        PlaybackTimeline second = new PlaybackTimeline(List.of(new PeriodWindow("b", 500)));
        PlaylistTimeline playlist = new PlaylistTimeline(first, second);
        engine.mediaHolders.add(new MediaHolder());
        engine.mediaHolders.add(new MediaHolder());
        // Two acks are outstanding, so the first update, which carries one ack, must change
        // nothing.
        engine.pendingOperationAcks = 2;
        postAndIdle(new DispatchTask(2, engine, update(1, playlist, "b", 1000)));
        assertTrue(events.isEmpty());
        assertTrue(engine.playbackInfo.timeline.isEmpty());

        postAndIdle(new DispatchTask(2, engine, update(1, playlist, "b", 1000)));
        assertSame(second, ((MediaHolder) engine.mediaHolders.get(1)).timeline);
        // The expected 1500 equals the requested 1000 plus the 500 given to period b's window.
        assertEquals(List.of("0:1:" + playlist, "11:2:1500"), events);

        // The same period and position again is no discontinuity.
        events.clear();
        // Zero acks and the same uid and position as before should produce no event.
        postAndIdle(new DispatchTask(2, engine, update(0, playlist, "b", 1000)));
        assertTrue(events.isEmpty());

        engine.maskingWindowIndex = 1;
        engine.maskingWindowPositionMs = 700;
        // An empty playlist is expected to reset the masking index to -1 and the masking position
        // to 0.
        postAndIdle(new DispatchTask(2, engine, update(0, new PlaylistTimeline(), null, 0)));
        assertEquals(-1, engine.maskingWindowIndex);
        assertEquals(0, engine.maskingWindowPositionMs);
    }

    @Test
    public void trackMessageAndAnalyticsReachTheListeners() {
        TrackSession session = new TrackSession(new PlayerTrack(engine));
        TrackMessage message = new TrackMessage();
        postAndIdle(new DispatchTask(3, session, message));
        assertEquals(List.of("25:10:" + message), events);

        MediaPeriodRef reading = new MediaPeriodRef();
        // The reading period is set first so that each reported EventTime can be checked for
        // pointing at it.
        engine.eventReporter.periodQueue.readingPeriod = reading;
        List<Object> reported = new ArrayList<>();
        engine.eventReporter.listeners.add((event, data) -> reported.add(event + ":" + data.type + ":"
                + (((EventTime) data.data).period == reading)));
        // Kinds 4 and 6 both carry DecodeStats but should report under different event codes.
        postAndIdle(new DispatchTask(4, session, new DecodeStats()));
        postAndIdle(new DispatchTask(6, session, new DecodeStats()));
        assertEquals(List.of("1020:22:true", "1013:23:true"), reported);
    }

    @Test
    public void surfaceSwapReachesEveryTrackAndReleasesTheOldOne() {
        VideoSurfaceHolder holder = new VideoSurfaceHolder();
        PlayerEngine other = new PlayerEngine();
        holder.listeners.add(new PlayerTrack(engine));
        holder.listeners.add(new PlayerTrack(other));
        // The first texture gives the holder a surface; the second texture must replace it.
        postAndIdle(new DispatchTask(5, holder, new SurfaceTexture(1)));
        Surface old = holder.surface;
        SurfaceTexture texture = new SurfaceTexture(2);
        postAndIdle(new DispatchTask(5, holder, texture));
        assertSame(texture, holder.surfaceTexture);
        assertSame(holder.surface, engine.videoSurface);
        assertSame(holder.surface, other.videoSurface);
        // The replaced surface is expected to be released, while the new one is handed to both
        // engines.
        assertFalse(old.isValid());
        assertTrue(holder.surface.isValid());
    }

    @Test
    public void sourceInfoRefreshPreparesOnceAndTellsLiveStreams() {
        StreamingSource source = new StreamingSource();
        List<String> heard = new ArrayList<>();
        source.listener = (durationUs, seekable, live) -> heard.add(durationUs + ":" + seekable + ":" + live);
        SeekableSource unknown = new SeekableSource() {
            @Override
            public long getDurationUs() {
                return -9223372036854775807L;
            }

            @Override
            public boolean isSeekable() {
                return true;
            }
        };
        // The seek map reports an unknown duration while claiming to be seekable.
        postAndIdle(new DispatchTask(7, source, unknown));
        assertTrue(source.prepared);
        assertEquals(7, source.dataType);
        assertSame(unknown, source.seekMap);

        // Clearing prepared lets a second run prepare again; length 100 and "icy" metadata are
        // expected to swap in a non-seekable seek map and change the data type from 7 to 1.
        source.prepared = false;
        source.length = 100;
        source.streamMetadata = "icy";
        postAndIdle(new DispatchTask(7, source, unknown));
        assertFalse(source.seekMap.isSeekable());
        assertEquals(1, source.dataType);
        // The last field of each heard entry goes from true to false between the two runs.
        assertEquals(List.of("-9223372036854775807:true:true", "-9223372036854775807:true:false"), heard);

        source.prepared = true;
        // The third run, made after continuePreparing, is expected to notify the listener once
        // more.
        source.continuePreparing();
        postAndIdle(new DispatchTask(7, source, unknown));
        assertEquals(3, heard.size());
    }

    @Test
    public void framesWaitForTheSinkThenGoStraightThrough() throws Exception {
        FrameQueue queue = new FrameQueue();
        List<Object> encoded = new ArrayList<>();
        // No sink is attached yet, so these two frames must wait.
        postAndIdle(new DispatchTask(9, queue, new FrameData(new byte[] {1})));
        postAndIdle(new DispatchTask(9, queue, new FrameData(new byte[] {2})));
        assertTrue(encoded.isEmpty());
        queue.attach(new FrameSink() {
            @Override
            public void start() {
            }

            @Override
            public void encode(byte[] frame) {
                encoded.add(frame[0]);
            }

            @Override
            public void stop() {
            }
        });
        postAndIdle(new DispatchTask(9, queue, new FrameData(new byte[] {3})));
        // Order 1, 2, 3 shows the waiting frames come out before the frame sent after attach.
        assertEquals(List.of((byte) 1, (byte) 2, (byte) 3), encoded);
    }
}
