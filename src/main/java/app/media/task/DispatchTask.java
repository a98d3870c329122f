/*
 * Runs one small job per DispatchTask instance, picked by taskType, so that callers can post work
 * to a Handler or executor as a plain Runnable. Each constructor stores a type code with a target
 * object and a payload, and run() casts both to whatever that code expects. The jobs cover codec
 * flush completion, player position updates, surface swaps, source info refresh, RTSP response and
 * request handling, socket writes, encoder recording loops, method channel results and microphone
 * reading. Audio reading (type 21) builds a chunk map and posts a type 22 task to the main looper,
 * which hands the map to the recorder's channel. All throwables escape run() unchanged through
 * sneakyThrow.
 */
package app.media.task;

import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Surface;

import analytics.EventReporter;

import androidx.datastore.preferences.protobuf.RtspPlaybackException;

import bridge.EventSinkHolder;

import buffer.AudioChunkBuffer;

import capture.RecordTask;
import capture.RecordingSource;

import channel.AnalyticsEvent;
import channel.ResultWrapper;

import client.RtspClient;

import collect.CommonTags;
import collect.FixedList;
import collect.HeaderMultimap;
import collect.ResponseBuilder;
import collect.TrackList;

import decoder.DecodeStats;

import encoder.MediaFormatFactory;

import errors.Failures;

import files.SaveResultHandler;

import font.FontCallback;

import frames.FrameData;
import frames.FrameQueue;
import frames.FrameSink;

import headers.HeaderBuilder;

import listener.ValueListener;

import messaging.AudioChannel;
import messaging.MethodChannelResult;

import pair.EncoderSetup;

import player.MediaHolder;
import player.MediaItemInfo;
import player.PeriodWindow;
import player.PlaybackTimeline;
import player.PlayerEngine;
import player.PlayerTrack;
import player.PlaylistTimeline;
import player.PositionUpdate;
import player.RtspException;

import ranges.NumberProgression;
import ranges.NumberRange;

import recorder.AudioRecorder;
import recorder.OutputFormat;
import recorder.RecorderState;
import recorder.RecordingConfig;

import recording.RecordingEvent;

import rtsp.AuthInfo;
import rtsp.KeepAliveTask;
import rtsp.PendingRequest;
import rtsp.RangeValue;
import rtsp.RtpInfoParser;
import rtsp.RtspHeaders;
import rtsp.RtspPatterns;
import rtsp.RtspState;
import rtsp.RtspWriter;
import rtsp.SdpParser;
import rtsp.SessionDescription;

import runtime.ArgumentChecks;

import seek.SeekableSource;
import seek.UnseekableSource;

import session.RtspSessionTask;

import source.PeriodId;
import source.RtspResponse;
import source.StreamingSource;

import surface.VideoSurfaceHolder;

import text.HeaderParser;

import util.Checks;
import util.ClockUtil;
import util.SyncedCounter;

import video.TrackMessage;
import video.TrackSession;
import video.WavWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Runs one of several small jobs, selected by taskType, on the given target and payload.
public final class DispatchTask implements Runnable {
    /**
     * Selects the case in run(); 12 is also set by the writer constructor, and 21 and 22 are the
     * audio reading and audio chunk delivery jobs.
     */
    public final int taskType;
    /**
     * Object the chosen job acts on; run() casts it to a different type for each taskType, so a
     * mismatched pair fails with a ClassCastException.
     */
    public final Object target;
    /**
     * Argument for the chosen job, cast in run() alongside target; for example a MediaCodec for
     * type 0 or a byte array for types 12 and 15.
     */
    public final Object payload;

    /**
     * General constructor; the caller must pair taskType with a target and payload of the types
     * that case of run() casts to.
     */
    public DispatchTask(int taskType, Object target, Object payload) {
        this.taskType = taskType;
        this.target = target;
        this.payload = payload;
    }

    /**
     * Builds a type 12 task, which writes the given bytes to the writer's output stream when run.
     */
    public DispatchTask(RtspWriter writer, byte[] data, List list) {
        this.taskType = 12;
        this.target = writer;
        this.payload = data;
    }

    /**
     * Type 1: copies the counter under its lock, then calls the listener after the lock is
     * released, so the listener never runs while holding the counter's lock.
     */
    private final void reportBufferSize() {
        SyncedCounter counter = (SyncedCounter) target;
        ValueListener valueListener = (ValueListener) payload;
        int value;
        synchronized (counter.lock) {
            value = counter.value;
        }
        valueListener.onValue(value);
    }

    /**
     * Type 4: reports an analytics event stamped with the event time of the period currently being
     * read by the reporter's period queue.
     */
    private final void notifyDisabled() {
        TrackSession trackSession = (TrackSession) target;
        // Synchronizes with the writer of the stats before reporting.
        synchronized ((DecodeStats) payload) {
        }
        PlayerTrack track = trackSession.track;
        EventReporter reporter = track.engine.eventReporter;
        reporter.report(reporter.eventTimeFor(reporter.periodQueue.readingPeriod), 1020, new AnalyticsEvent(22));
    }

    /**
     * Type 6: same path as notifyDisabled, differing only in the event codes passed to the
     * reporter.
     */
    private final void notifyReleased() {
        TrackSession trackSession = (TrackSession) target;
        // Synchronizes with the writer of the stats before reporting.
        synchronized ((DecodeStats) payload) {
        }
        PlayerTrack track = trackSession.track;
        EventReporter reporter = track.engine.eventReporter;
        reporter.report(reporter.eventTimeFor(reporter.periodQueue.readingPeriod), 1013, new AnalyticsEvent(23));
    }

    /**
     * Type 21: blocking loop that reads the microphone until the recorder leaves the Recording and
     * Paused states. Each read is written either to a WAV file or to the chunk buffer, then its
     * loudness and the total recorded time are computed and posted to the main thread as a type 22
     * task.
     */
    private final void readAudioLoop() {
        try {
            AudioRecorder recorder = (AudioRecorder) target;
            byte[] readBuffer = (byte[]) payload;

            while (true) {
                RecorderState state = recorder.state;
                // Any state other than Recording or Paused ends the loop, so stopping the recorder
                // only needs a state change from another thread.
                if (state != RecorderState.Recording && state != RecorderState.Paused) {
                    return;
                }
                // While Paused the loop keeps cycling without reading, and resumes reading as soon
                // as the state returns to Recording.
                if (state == RecorderState.Recording) {
                    AudioRecord audioRecord = recorder.audioRecord;
                    int sampleCount = 0;
                    int read;
                    // With no AudioRecord the read count is 0, so nothing is written or posted for
                    // that pass.
                    if (audioRecord != null) {
                        read = audioRecord.read(readBuffer, 0, readBuffer.length);
                    } else {
                        read = 0;
                    }
                    // AudioRecord.read returns a negative error code on failure, which this test
                    // also skips.
                    if (read > 0) {
                        // The read buffer is reused on every pass, so the chunk is copied to
                        // exactly the bytes read before being handed to other owners.
                        byte[] chunk = Arrays.copyOf(readBuffer, read);
                        OutputFormat outputFormat = recorder.outputFormat;
                        // WAV output goes straight to the file; every other format goes through
                        // the chunk buffer.
                        if (outputFormat != null && outputFormat == OutputFormat.WAV) {
                            WavWriter wavWriter = recorder.wavWriter;
                            if (wavWriter != null && wavWriter.open) {
                                FileOutputStream fileOutputStream = wavWriter.outputStream;
                                if (fileOutputStream == null) {
                                    ArgumentChecks.throwUninitialized("outputStream");
                                    throw null;
                                }
                                fileOutputStream.write(chunk);
                                // dataLength counts the audio bytes written so far, so the WAV
                                // writer can know the size of its data section.
                                wavWriter.dataLength += chunk.length;
                            }
                        } else {
                            AudioChunkBuffer audioChunkBuffer = recorder.chunkBuffer;
                            audioChunkBuffer.getClass();
                            // The chunk list is locked because the buffer's drain may run from
                            // another thread.
                            synchronized (audioChunkBuffer.chunks) {
                                audioChunkBuffer.chunks.add(chunk);
                            }
                            // Only drains once the buffer state is non-negative; before that,
                            // chunks just pile up in the list.
                            if (audioChunkBuffer.state >= 0) {
                                audioChunkBuffer.drain();
                            }
                        }
                        // 16-bit little-endian samples: walk every second byte of an even-length range.
                        int evenLength = read % 2 == 0 ? read : read - 1;
                        NumberProgression byteRange;
                        if (evenLength <= Integer.MIN_VALUE) {
                            byteRange = NumberRange.EMPTY;
                        } else {
                            byteRange = new NumberRange(0, evenLength - 1, 1);
                        }
                        int first = byteRange.first;
                        int last = byteRange.last;
                        // The range is built with step 1, so step is always 2 here and the loop
                        // visits the low byte of each 16-bit sample.
                        int step = byteRange.step > 0 ? 2 : -2;
                        int end = new NumberProgression(first, last, step).last;
                        double sumOfSquares = 0.0;
                        // The loop stops only when first equals end, so end must be a value
                        // reachable from first in steps of 2.
                        if (step > 0 && first <= end || step < 0 && end <= first) {
                            while (true) {
                                // The low byte is masked to 0..255 while the high byte keeps its
                                // sign after the shift, giving a signed sample; bytes 0x34 and
                                // 0x12 give 4660, and bytes 0x00 and 0xFF give -256.
                                double sample = chunk[first] & 0xff | chunk[first + 1] << 8;
                                sumOfSquares += sample * sample;
                                sampleCount++;
                                if (first == end) {
                                    break;
                                }
                                first += step;
                            }
                        }
                        // Root mean square of the samples divided by the largest positive 16-bit
                        // value, so a constant full-scale sample of 32767 gives 1.0 and silence
                        // gives 0.0.
                        double normalisedRms = Math.sqrt(sumOfSquares / sampleCount) / 32767.0;
                        // recordedBytes is a running total across all reads, so the duration below
                        // covers the whole recording, not just this chunk.
                        double totalBytes = recorder.recordedBytes += read;
                        RecordingConfig recordingConfig = recorder.config;
                        // This is recordedBytes divided by the bytes per second of 16-bit audio,
                        // times 1000, with 44100 Hz mono used when there is no config. For example,
                        // 88200 bytes at 44100 Hz mono gives 1000.
                        long recordedDuration = (long) (totalBytes / (recordingConfig != null ? recordingConfig.sampleRate * 2 * recordingConfig.channels : 44100 * 2) * 1000);
                        // Keys read by the receiver of the onAudioChunk call: loudness, the raw
                        // chunk and the elapsed time in milliseconds.
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("normalisedRms", Double.valueOf(normalisedRms));
                        map.put("bytes", chunk);
                        map.put("recordedDuration", Long.valueOf(recordedDuration));
                        // Delivery happens on the main looper because the default case of run()
                        // calls into the recorder's channel there.
                        new Handler(Looper.getMainLooper()).post(new DispatchTask(22, recorder, map));
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any exception from the read or the file write leaves run() unchanged and unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void run() {
        try {
            switch (taskType) {
                case 0: {
                    // Type 0: completes one pending flush of a codec; only the call that brings
                    // the pending count to exactly zero restarts the codec.
                    CodecTask codecTask = (CodecTask) target;
                    MediaCodec delegate = (MediaCodec) payload;

                    synchronized (codecTask.lock) {
                        // A cancelled task leaves the count and the codec untouched.
                        if (codecTask.isCancelled) {
                            return;
                        }
                        // For example, with two flushes pending, the first run leaves 1 and
                        // returns, and the second reaches 0 and restarts the codec.
                        long remaining = codecTask.flushingCount - 1;
                        codecTask.flushingCount = remaining;
                        if (remaining > 0) {
                            return;
                        } else if (remaining < 0) {
                            IllegalStateException error = new IllegalStateException();
                            // Re-entering the same lock is allowed because Java monitors are
                            // reentrant.
                            synchronized (codecTask.lock) {
                                codecTask.flushError = error;
                            }
                            return;
                        } else {
                            // Flush bookkeeping is finished before the codec restarts, and both
                            // happen under the lock so no other caller sees a half-finished flush.
                            codecTask.finishFlush();
                            if (delegate != null) {
                                try {
                                    delegate.start();
                                } catch (IllegalStateException e) {
                                    synchronized (codecTask.lock) {
                                        codecTask.flushError = e;
                                    }
                                } catch (Exception exception) {
                                    IllegalStateException wrapped = new IllegalStateException(exception);
                                    synchronized (codecTask.lock) {
                                        codecTask.flushError = wrapped;
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                case 1:
                    reportBufferSize();
                    return;
                case 2: {
                    // Starting value for the position handed to updatePlaybackInfo, kept unless a
                    // changed position is computed below.
                    long discontinuityPosition = -9223372036854775807L;
                    PlayerEngine engine = (PlayerEngine) target;
                    PositionUpdate positionUpdate = (PositionUpdate) payload;

                    // Type 2: position updates carry how many operations they acknowledge, and the
                    // update only takes effect once every pending operation has been acknowledged,
                    // for example 3 pending minus 3 acknowledged gives 0.
                    int pendingAcks = engine.pendingOperationAcks - positionUpdate.operationAcks;
                    engine.pendingOperationAcks = pendingAcks;
                    boolean positionChanged = true;
                    // Discontinuity and play-when-ready reasons accumulate on the engine even
                    // while acknowledgements are still pending, so they are not lost before the
                    // update is applied.
                    if (positionUpdate.positionDiscontinuity) {
                        engine.pendingDiscontinuityReason = positionUpdate.discontinuityReason;
                        engine.pendingDiscontinuity = true;
                    }
                    if (positionUpdate.hasPlayWhenReadyChangeReason) {
                        engine.pendingPlayWhenReadyReason = positionUpdate.playWhenReadyChangeReason;
                    }
                    if (pendingAcks == 0) {
                        PlaybackTimeline timeline = positionUpdate.playbackInfo.timeline;

                        // Going from a non-empty to an empty timeline resets the masking window
                        // index and position.
                        if (!engine.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                            engine.maskingWindowIndex = -1;
                            engine.maskingWindowPositionMs = 0L;
                        }
                        if (!timeline.isEmpty()) {
                            List timelines = Arrays.asList(((PlaylistTimeline) timeline).timelines);
                            // Each child timeline is assigned to the media holder at the same
                            // index, so both lists must be the same size.
                            Checks.checkState(timelines.size() == engine.mediaHolders.size());
                            for (int index = 0; index < timelines.size(); index++) {
                                ((MediaHolder) engine.mediaHolders.get(index)).timeline = (PlaybackTimeline) timelines.get(index);
                            }
                        }
                        if (engine.pendingDiscontinuity) {
                            MediaItemInfo mediaItemInfo = positionUpdate.playbackInfo;
                            // A discontinuity to the same period at the same position is not
                            // reported as a position change.
                            if (mediaItemInfo.periodId.equals(engine.playbackInfo.periodId)
                                    && mediaItemInfo.requestedPosition == engine.playbackInfo.position) {
                                positionChanged = false;
                            }
                            if (positionChanged) {
                                // For a period that is not an ad, the requested position is
                                // period-relative, so the period's offset within its window is
                                // added; for example requested 5000 plus offset 2000 gives 7000.
                                if (!timeline.isEmpty() && !positionUpdate.playbackInfo.periodId.isAd()) {
                                    PeriodId periodId = mediaItemInfo.periodId;
                                    long requestedPosition = mediaItemInfo.requestedPosition;
                                    PeriodWindow period = engine.period;
                                    timeline.getPeriod(periodId.uid, period);
                                    discontinuityPosition = requestedPosition + period.positionInWindow;
                                } else {
                                    discontinuityPosition = positionUpdate.playbackInfo.requestedPosition;
                                }
                            }
                        } else {
                            discontinuityPosition = -9223372036854775807L;
                            positionChanged = false;
                        }
                        // Cleared before updatePlaybackInfo, so the next update starts without a
                        // pending discontinuity.
                        engine.pendingDiscontinuity = false;
                        engine.updatePlaybackInfo(positionUpdate.playbackInfo, 1, engine.pendingPlayWhenReadyReason, false, positionChanged, engine.pendingDiscontinuityReason, discontinuityPosition, -1);
                    }
                    return;
                }
                case 3: {
                    TrackSession trackSession = (TrackSession) target;
                    TrackMessage trackMessage = (TrackMessage) payload;

                    PlayerTrack track = trackSession.track;
                    // Type 3: forwards the track message to every engine listener as event 25.
                    track.engine.listeners.sendEvent(25, new ListenerEvent(10, trackMessage));
                    return;
                }
                case 4:
                    notifyDisabled();
                    return;
                case 5: {
                    // Type 5: swaps in a Surface built from the new texture, points every
                    // listening track's engine at it, then releases the old texture and surface.
                    VideoSurfaceHolder surfaceHolder = (VideoSurfaceHolder) target;
                    SurfaceTexture surfaceTexture = (SurfaceTexture) payload;

                    SurfaceTexture oldSurfaceTexture = surfaceHolder.surfaceTexture;
                    Surface oldSurface = surfaceHolder.surface;
                    Surface newSurface = new Surface(surfaceTexture);
                    surfaceHolder.surfaceTexture = surfaceTexture;
                    surfaceHolder.surface = newSurface;
                    for (PlayerTrack track : surfaceHolder.listeners) {
                        track.engine.setVideoSurface(newSurface);
                    }
                    // The old objects are released only after every engine has been moved to the
                    // new surface, so no engine is left holding a released one.
                    if (oldSurfaceTexture != null) {
                        oldSurfaceTexture.release();
                    }
                    if (oldSurface != null) {
                        oldSurface.release();
                    }
                    return;
                }
                case 6:
                    notifyReleased();
                    return;
                case 7: {
                    StreamingSource streamingSource = (StreamingSource) target;
                    SeekableSource seekableSource = (SeekableSource) payload;

                    // Type 7: when stream metadata is present the source is treated as unseekable,
                    // whatever seek map was supplied.
                    streamingSource.seekMap = streamingSource.streamMetadata == null
                            ? seekableSource
                            : new UnseekableSource(-9223372036854775807L);
                    streamingSource.durationUs = seekableSource.getDurationUs();
                    // Live means both the content length is -1 and the seek map gives this same
                    // duration value.
                    streamingSource.isLive = streamingSource.length == -1L && seekableSource.getDurationUs() == -9223372036854775807L;
                    streamingSource.dataType = streamingSource.isLive ? 7 : 1;
                    streamingSource.listener.onSourceInfoRefreshed(streamingSource.durationUs, seekableSource.isSeekable(), streamingSource.isLive);
                    // Continues preparation on the first refresh only; later refreshes just update
                    // the fields and notify the listener.
                    if (!streamingSource.prepared) {
                        streamingSource.continuePreparing();
                        return;
                    }
                    return;
                }
                case 8:
                    ((FontCallback) target).onFontRetrieved((Typeface) payload);
                    return;
                case 9: {
                    FrameQueue frameQueue = (FrameQueue) target;
                    FrameData frameData = (FrameData) payload;

                    // Type 9: the frame is always queued, and the queue drains only once its state
                    // is non-negative.
                    frameQueue.pending.add(frameData);
                    if (frameQueue.state >= 0) {
                        frameQueue.drain();
                        return;
                    }
                    return;
                }
                case 10: {
                    RtspClient rtspClient = (RtspClient) target;
                    Uri uri = (Uri) payload;

                    // Type 10: clears the loading flag before load, which may depend on it when
                    // starting a new load.
                    rtspClient.loading = false;
                    rtspClient.load(uri);
                    return;
                }
                case 11: {
                    RtspSessionTask sessionTask = (RtspSessionTask) target;
                    FixedList rawMessage = (FixedList) payload;

                    // Type 11: handles one RTSP message split into lines, where the first line is
                    // either a status line, meaning a response to a request sent earlier, or a
                    // request line, meaning a request from the server.
                    CommonTags commonTags = CommonTags.EMPTY;
                    RtspState rtspState = sessionTask.client;

                    RtspResponse rtspResponse = rtspState.messageChannel;
                    SparseArray pendingRequests = rtspState.pendingRequests;
                    Pattern pattern = RtspPatterns.STATUS_LINE;

                    if (pattern.matcher((CharSequence) rawMessage.get(0)).matches()) {
                        // A fresh matcher is needed to read the groups; the one above was only
                        // used to test the line.
                        Matcher matcher = pattern.matcher((CharSequence) rawMessage.get(0));
                        Checks.checkArgument(matcher.matches());
                        String group = matcher.group(1);
                        group.getClass();
                        int statusCode = Integer.parseInt(group);
                        // indexOf gives -1 when there is no blank line, so the check needs a blank
                        // line after at least the status line; headers sit between them and the
                        // body follows.
                        int emptyLineIndex = rawMessage.indexOf("");
                        Checks.checkArgument(emptyLineIndex > 0);
                        List headerLines = rawMessage.subList(1, emptyLineIndex);
                        HeaderBuilder headerBuilder = new HeaderBuilder(7);
                        headerBuilder.addAll(headerLines);
                        RtspHeaders rtspHeaders = new RtspHeaders(headerBuilder);
                        String separator = RtspPatterns.LINE_SEPARATOR;
                        HeaderParser headerParser = new HeaderParser(separator);
                        String messageBody = headerParser.join(rawMessage.subList(emptyLineIndex + 1, rawMessage.size()));
                        String cSeq = rtspHeaders.get("CSeq");
                        cSeq.getClass();
                        int sequenceNumber = Integer.parseInt(cSeq);
                        HeaderBuilder sessionListener = rtspState.sessionListener;
                        // The reply is matched to its request by CSeq; a CSeq with no pending
                        // request is silently ignored.
                        PendingRequest pendingRequest = (PendingRequest) pendingRequests.get(sequenceNumber);
                        if (pendingRequest != null) {
                            // Removed before handling, so a second reply with the same CSeq is
                            // ignored.
                            pendingRequests.remove(sequenceNumber);
                            int method = pendingRequest.method;
                            try {
                                if (statusCode != 200) {
                                    if (statusCode != 401) {
                                        // Redirects point the session at the Location header's
                                        // address, minus its user info, and reissue the method 2
                                        // request there.
                                        if (statusCode == 301 || statusCode == 302) {
                                            // A state of -1 is left as it is; any other state is
                                            // reset to 0 before the request is reissued.
                                            if (rtspState.state != -1) {
                                                rtspState.state = 0;
                                            }
                                            String location = rtspHeaders.get("Location");
                                            if (location == null) {
                                                sessionListener.onSessionError("Redirection without new location.", null);
                                                return;
                                            }
                                            Uri redirectUri = Uri.parse(location);
                                            rtspState.uri = RtspPatterns.removeUserInfo(redirectUri);
                                            rtspState.userInfo = RtspPatterns.parseUserInfo(redirectUri);
                                            Uri uri = rtspState.uri;
                                            rtspResponse.send(rtspResponse.buildRequest(2, rtspState.sessionId, commonTags, uri));
                                            return;
                                        }
                                    } else if (rtspState.userInfo != null && !rtspState.authRequested) {
                                        // Header values are stored under normalized names, so the
                                        // lookup key is normalized the same way.
                                        FixedList authHeaders = rtspHeaders.values.get(RtspHeaders.normalizeName("WWW-Authenticate"));
                                        if (authHeaders.isEmpty()) {
                                            throw RtspException.create("Missing WWW-Authenticate header in a 401 response.", null);
                                        }
                                        // Stops at the first header with Digest authentication.
                                        for (int index = 0; index < authHeaders.size()
                                                && (rtspState.authInfo = RtspPatterns.parseAuthHeader((String) authHeaders.get(index))).scheme != AuthInfo.DIGEST; index++) {
                                        }
                                        // authRequested is set after the retry, so a second 401
                                        // reaches the generic error path.
                                        rtspResponse.retry();
                                        rtspState.authRequested = true;
                                        return;
                                    }
                                    // Every other non-200 status, and any 401 that is not retried,
                                    // ends playback with an error made of the method name, a space
                                    // and the status code, for example the name followed by 404.
                                    String methodName = RtspPatterns.methodName(method);
                                    String message = methodName + " " + statusCode;
                                    RtspState.dispatchError(rtspState, new RtspPlaybackException(message));
                                } else {
                                    // On 200, the pending request's method picks the follow-up;
                                    // the methods listed first need no action.
                                    switch (method) {
                                        case 1:
                                        case 3:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 11:
                                        case 12:
                                            break;
                                        case 2: {
                                            // The SDP body gives the media range and tracks; a
                                            // session with no playable track is reported as a
                                            // session error instead of a timeline.
                                            SessionDescription sessionDescription = SdpParser.parse(messageBody);
                                            RangeValue rangeValue = RangeValue.DEFAULT;
                                            String range = (String) sessionDescription.attributes.get("range");
                                            if (range != null) {
                                                try {
                                                    // A malformed range attribute is reported as an SDP
                                                    // format error and stops this reply's handling
                                                    // without building a timeline.
                                                    rangeValue = RangeValue.parse(range);
                                                } catch (RtspException e) {
                                                    sessionListener.onSessionError("SDP format error.", e);
                                                    break;
                                                }
                                            }
                                            TrackList trackList = RtspState.buildTrackList(sessionDescription, rtspState.uri);
                                            if (trackList.isEmpty()) {
                                                sessionListener.onSessionError("No playable track.", null);
                                                break;
                                            }
                                            sessionListener.onTimelineReady(rangeValue, trackList);
                                            rtspState.timelineUpdated = true;
                                            break;
                                        }
                                        case 4: {
                                            // The Public header lists the methods the server
                                            // supports.
                                            FixedList publicMethods = FixedList.copyOf(RtspPatterns.parsePublicHeader(rtspHeaders.get("Public")));
                                            // When the keep-alive task already exists, this reply
                                            // needs no follow-up.
                                            if (rtspState.keepAliveTask != null) {
                                                break;
                                            }
                                            // An empty Public list is taken as no restriction;
                                            // only a list without method 2 is refused.
                                            if (!publicMethods.isEmpty() && !publicMethods.contains(2)) {
                                                sessionListener.onSessionError("DESCRIBE not supported.", null);
                                                break;
                                            }
                                            Uri uri = rtspState.uri;
                                            rtspResponse.send(rtspResponse.buildRequest(2, rtspState.sessionId, commonTags, uri));
                                            break;
                                        }
                                        case 5: {
                                            // This reply is only valid when state is 2; afterwards
                                            // the state is 1 and playback restarts at the pending
                                            // seek position, if one is set.
                                            Checks.checkState(rtspState.state == 2);
                                            rtspState.state = 1;
                                            rtspState.seekPending = false;
                                            long seekPosition = rtspState.pendingSeekPosition;
                                            if (seekPosition != RangeValue.UNSET) {
                                                rtspState.startPlayback(ClockUtil.toMillis(seekPosition));
                                            }
                                            break;
                                        }
                                        case 6: {
                                            String rangeHeader = rtspHeaders.get("Range");
                                            // A malformed Range header throws RtspException, which
                                            // is handled by the catch at the end of this try.
                                            RangeValue rangeValue = rangeHeader == null ? RangeValue.DEFAULT : RangeValue.parse(rangeHeader);
                                            TrackList timingList;
                                            // RTP-Info is optional; a missing or malformed header
                                            // gives an empty timing list instead of an error.
                                            try {
                                                String rtpInfo = rtspHeaders.get("RTP-Info");
                                                if (rtpInfo == null) {
                                                    timingList = TrackList.EMPTY;
                                                } else {
                                                    timingList = RtpInfoParser.parse(rtpInfo, rtspState.uri);
                                                }
                                            } catch (RtspException e) {
                                                timingList = TrackList.EMPTY;
                                            }
                                            FixedList timings = FixedList.copyOf(timingList);
                                            // This reply moves the state from 1 to 2, and is only
                                            // valid while the state is 1.
                                            Checks.checkState(rtspState.state == 1);
                                            rtspState.state = 2;
                                            // The keep-alive task is created once per session and
                                            // posted with a 30000 ms delay; the scheduled flag
                                            // stops it being posted twice.
                                            if (rtspState.keepAliveTask == null) {
                                                KeepAliveTask keepAliveTask = new KeepAliveTask(rtspState);
                                                rtspState.keepAliveTask = keepAliveTask;
                                                if (!keepAliveTask.scheduled) {
                                                    keepAliveTask.scheduled = true;
                                                    keepAliveTask.handler.postDelayed(keepAliveTask, 30000L);
                                                }
                                            }
                                            // The pending seek is cleared before the listener
                                            // runs, so a seek requested from the listener is not
                                            // overwritten.
                                            rtspState.pendingSeekPosition = RangeValue.UNSET;
                                            rtspState.playbackListener.onPlaybackStarted(ClockUtil.toMicros(rangeValue.startMs), timings);
                                            break;
                                        }
                                        case 10: {
                                            String sessionHeader = rtspHeaders.get("Session");
                                            String transportHeader = rtspHeaders.get("Transport");
                                            // Both headers are mandatory in this reply; a missing
                                            // one becomes a playback error through the catch
                                            // below.
                                            if (sessionHeader == null || transportHeader == null) {
                                                throw RtspException.create("Missing mandatory session or transport header", null);
                                            }
                                            Matcher sessionMatcher = RtspPatterns.SESSION_HEADER.matcher(sessionHeader);
                                            if (!sessionMatcher.matches()) {
                                                throw RtspException.create(sessionHeader, null);
                                            }
                                            // Group 1 of the session pattern is the session id and
                                            // group 2 an optional timeout.
                                            String sessionId = sessionMatcher.group(1);
                                            sessionId.getClass();
                                            String timeout = sessionMatcher.group(2);
                                            if (timeout != null) {
                                                try {
                                                    // The timeout is only checked to be a number; its
                                                    // value is not kept.
                                                    Integer.parseInt(timeout);
                                                } catch (NumberFormatException e) {
                                                    throw RtspException.create(sessionHeader, e);
                                                }
                                            }
                                            // Valid in any state except -1; the new session id is
                                            // stored before continueSetup sends the next request.
                                            Checks.checkState(rtspState.state != -1);
                                            rtspState.state = 1;
                                            rtspState.sessionId = sessionId;
                                            rtspState.continueSetup();
                                            break;
                                        }
                                        default:
                                            throw new IllegalStateException();
                                    }
                                }
                            } catch (RtspException e) {
                                // Protocol errors from any branch above end playback with the
                                // error instead of escaping run().
                                RtspState.dispatchError(rtspState, new RtspPlaybackException(e));
                            }
                        }
                    } else {
                        // Server-sent requests are only acknowledged: whatever the method, the
                        // reply is 405 with the received CSeq.
                        Matcher matcher = RtspPatterns.REQUEST_LINE.matcher((CharSequence) rawMessage.get(0));
                        Checks.checkArgument(matcher.matches());
                        String methodText = matcher.group(1);
                        methodText.getClass();
                        // The method and URI are parsed only to validate the request line, so a
                        // bad line throws.
                        RtspPatterns.parseMethod(methodText);
                        String uriText = matcher.group(2);
                        uriText.getClass();
                        Uri.parse(uriText);
                        int emptyLineIndex = rawMessage.indexOf("");
                        Checks.checkArgument(emptyLineIndex > 0);
                        List headerLines = rawMessage.subList(1, emptyLineIndex);
                        HeaderBuilder headerBuilder = new HeaderBuilder(7);
                        headerBuilder.addAll(headerLines);
                        RtspHeaders rtspHeaders = new RtspHeaders(headerBuilder);
                        String separator = RtspPatterns.LINE_SEPARATOR;
                        HeaderParser headerParser = new HeaderParser(separator);
                        headerParser.join(rawMessage.subList(emptyLineIndex + 1, rawMessage.size()));
                        String cSeq = rtspHeaders.get("CSeq");
                        cSeq.getClass();
                        int sequenceNumber = Integer.parseInt(cSeq);
                        RtspState owner = (RtspState) rtspResponse.content;
                        String userAgent = owner.userAgent;
                        String sessionId = owner.sessionId;
                        // The response headers carry the received CSeq with this client's user
                        // agent and session id.
                        HeaderBuilder responseHeaderBuilder = new HeaderBuilder(sequenceNumber, userAgent, sessionId);
                        RtspHeaders responseHeaders = new RtspHeaders(responseHeaderBuilder);
                        RtspResponse response = new RtspResponse(405, responseHeaders, "");
                        RtspHeaders headersOfResponse = (RtspHeaders) response.headers;
                        int status = response.number;
                        // A response must carry CSeq, or the server cannot match it to its
                        // request.
                        Checks.checkArgument(headersOfResponse.get("CSeq") != null);
                        ResponseBuilder responseBuilder = new ResponseBuilder();
                        TrackList responseLines;
                        build:
                        {
                            String reason;
                            // Maps the status code to its reason phrase; with status fixed at 405
                            // above, the reason here is Method Not Allowed.
                            switch (status) {
                                case 200:
                                    reason = "OK";
                                    break;
                                case 301:
                                    reason = "Move Permanently";
                                    break;
                                case 302:
                                    reason = "Move Temporarily";
                                    break;
                                case 400:
                                    reason = "Bad Request";
                                    break;
                                case 401:
                                    reason = "Unauthorized";
                                    break;
                                case 404:
                                    reason = "Not Found";
                                    break;
                                case 405:
                                    reason = "Method Not Allowed";
                                    break;
                                case 454:
                                    reason = "Session Not Found";
                                    break;
                                case 455:
                                    reason = "Method Not Valid In This State";
                                    break;
                                case 456:
                                    reason = "Header Field Not Valid";
                                    break;
                                case 457:
                                    reason = "Invalid Range";
                                    break;
                                case 461:
                                    reason = "Unsupported Transport";
                                    break;
                                case 500:
                                    reason = "Internal Server Error";
                                    break;
                                case 505:
                                    reason = "RTSP Version Not Supported";
                                    break;
                                default:
                                    // An unlisted status code goes to Failures.fail() and leaves
                                    // no response lines.
                                    Failures.fail();
                                    responseLines = null;
                                    break build;
                            }
                            Locale locale = Locale.US;
                            responseBuilder.add("RTSP/1.0 " + status + " " + reason);
                            HeaderMultimap headerValues = headersOfResponse.values;
                            Iterator iterator = headerValues.map.keySet().elementIterator();
                            while (iterator.hasNext()) {
                                String name = (String) iterator.next();
                                FixedList values = headerValues.get(name);
                                for (int index = 0; index < values.size(); index++) {
                                    // A header with several values gives one line per value, each
                                    // in the form name: value.
                                    responseBuilder.add(String.format(Locale.US, "%s: %s", name, values.get(index)));
                                }
                            }
                            // The blank line separates the headers from the body, which is empty
                            // here.
                            responseBuilder.add("");
                            responseBuilder.add((String) response.content);
                            responseLines = responseBuilder.build();
                        }
                        owner.messageSender.send(responseLines);
                        // The next outgoing CSeq becomes one past the server's CSeq if that is
                        // larger; for example received 7 with 5 stored gives 8, while received 3
                        // with 5 stored keeps 5.
                        int nextSequence = rtspResponse.number;
                        sequenceNumber++;
                        rtspResponse.number = Math.max(nextSequence, sequenceNumber);
                    }
                    return;
                }
                case 12: {
                    // Type 12: writes the bytes to the output stream; any exception from the write
                    // is dropped and the task just returns.
                    RtspWriter rtspWriter = (RtspWriter) target;
                    byte[] data = (byte[]) payload;

                    rtspWriter.getClass();
                    try {
                        rtspWriter.output.write(data);
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                case 13: {
                    // Type 13: sets up the encoder and audio source, signals the latch once
                    // recording has started, then pumps frames from the source to the encoder
                    // until the task stops.
                    RecordTask recordTask = (RecordTask) target;
                    CountDownLatch countDownLatch = (CountDownLatch) payload;

                    RecordingSource recordingSource = null;
                    FrameSink frameSink = null;
                    try {
                        EncoderSetup setup = MediaFormatFactory.createEncoder(recordTask.config, recordTask);
                        FrameSink sink = (FrameSink) setup.first;
                        MediaFormat format = (MediaFormat) setup.second;

                        recordingSource = new RecordingSource(recordTask.config, format);
                        recordingSource.audioRecord.startRecording();
                        frameSink = sink;
                        frameSink.start();
                        recordTask.activeSource = recordingSource;
                        // The latch is counted down only after the source and sink are running, so
                        // a waiting caller sees an active recording.
                        recordTask.onStarted();
                        countDownLatch.countDown();
                        while (recordTask.isActive()) {
                            // A pause only takes effect when a pause callback is set; the loop
                            // sends PAUSE and then blocks on the resume semaphore until released.
                            boolean paused = recordTask.pauseCallback != null && recordTask.pauseRequested.get();
                            if (paused) {
                                recordTask.callbacks.events.send(RecordingEvent.PAUSE);
                                recordTask.resumeSignal.acquire();
                            } else {
                                byte[] frame = recordingSource.read();
                                // An empty read is skipped, so the encoder never gets a
                                // zero-length frame.
                                if (frame.length != 0) {
                                    frameSink.encode(frame);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Setup and encoding errors go to the callbacks instead of escaping run().
                        recordTask.callbacks.onError(e);
                    } finally {
                        // Counting down again in finally releases a waiting caller even when setup
                        // throws before the first count down.
                        countDownLatch.countDown();
                        recordTask.activeSource = null;
                        // activeSource is cleared before release, so other code no longer reaches
                        // the source being released.
                        recordTask.release(recordingSource, frameSink);
                    }
                    return;
                }
                case 14: {
                    // Type 14: sends the error with code -1 and its message to the event sink, if
                    // one is attached; otherwise the error is dropped.
                    RtspSessionTask methodChannelResultHolder = (RtspSessionTask) target;
                    Exception error = (Exception) payload;

                    MethodChannelResult eventSink = methodChannelResultHolder.eventSink;
                    if (eventSink != null) {
                        eventSink.error("-1", error.getMessage(), error);
                    }
                    return;
                }
                case 15: {
                    // Type 15: sends the bytes to the event sink if one is attached; otherwise
                    // they are dropped.
                    RtspSessionTask methodChannelResultHolder = (RtspSessionTask) target;
                    byte[] bytes = (byte[]) payload;

                    MethodChannelResult eventSink = methodChannelResultHolder.eventSink;
                    if (eventSink != null) {
                        eventSink.success(bytes);
                        return;
                    }
                    return;
                }
                case 16: {
                    // Type 16: sends the recording event's value to the event sink if one is
                    // attached.
                    EventSinkHolder methodChannelResultHolder = (EventSinkHolder) target;
                    RecordingEvent recordingEvent = (RecordingEvent) payload;

                    MethodChannelResult eventSink = methodChannelResultHolder.eventSink;
                    if (eventSink != null) {
                        eventSink.success(recordingEvent.value);
                        return;
                    }
                    return;
                }
                case 17: {
                    // Type 17: same as type 14, but for an EventSinkHolder target.
                    EventSinkHolder methodChannelResultHolder = (EventSinkHolder) target;
                    Exception error = (Exception) payload;

                    MethodChannelResult eventSink = methodChannelResultHolder.eventSink;
                    if (eventSink != null) {
                        eventSink.error("-1", error.getMessage(), error);
                    }
                    return;
                }
                case 18:
                    ((SaveResultHandler) target).onSaved(((Uri) payload).getPath());
                    return;
                case 19:
                    ((SaveResultHandler) target).onError("Error while saving file", ((IOException) payload).getMessage());
                    return;
                case 20: {
                    // Type 20: delivers the value to the wrapped result; an OutOfMemoryError while
                    // delivering is turned into an out_of_memory error result.
                    ResultWrapper primaryMethodCall = ((ResultWrapper) target).delegate;
                    Object value = payload;

                    try {
                        primaryMethodCall.success(value);
                        return;
                    } catch (OutOfMemoryError e) {
                        primaryMethodCall.error("out_of_memory", "Selected files are too large to load into memory.", null);
                        return;
                    }
                }
                case 21:
                    // Type 21: runs the blocking audio read loop on the thread that runs this
                    // task.
                    readAudioLoop();
                    return;
                default: {
                    // Type 22 and any other code: passes the chunk map built by readAudioLoop to
                    // the Dart side as onAudioChunk; an unset channel raises an
                    // uninitialized-property error.
                    AudioRecorder recorder = (AudioRecorder) target;
                    HashMap chunkInfo = (HashMap) payload;

                    AudioChannel audioChannel = recorder.channel;
                    if (audioChannel != null) {
                        audioChannel.invokeMethod("onAudioChunk", chunkInfo, null);
                        return;
                    } else {
                        ArgumentChecks.throwUninitialized("channel");
                        throw null;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Checked and unchecked throwables alike leave run() unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
        // treats the path as ending.
        throw (T) thrown;
    }
}
