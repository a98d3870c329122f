/*
 * Reads the RTSP socket in run and tells media from messages by the first byte of each unit. Media
 * frames go through send to the main looper. Whole text messages go as a list of lines to the
 * session's handler. send and sendError each post a DispatchTask to the main looper. The loop ends
 * only when a read throws.
 */
package session;

import android.os.Handler;
import android.os.Looper;
import app.media.task.DispatchTask;
import collect.FixedList;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import messaging.MethodChannelResult;
import rtsp.RtspState;

// Hands media bytes and errors to the event sink on the main looper. With a client, it is also the
// session's receiving loop: '$' frames are media, anything else an RTSP message for the session's thread.
public class RtspSessionTask implements Runnable {
    public MethodChannelResult eventSink;
    public final RtspState client;
    public InputStream input;

    public RtspSessionTask(MethodChannelResult eventSink, RtspState client) {
        this.eventSink = eventSink;
        this.client = client;
    }

    public void send(byte[] bytes) {
        new Handler(Looper.getMainLooper()).post(new DispatchTask(15, this, bytes));
    }

    public void sendError(Exception error) {
        new Handler(Looper.getMainLooper()).post(new DispatchTask(14, this, error));
    }

    @Override
    public void run() {
        DataInputStream in = new DataInputStream(new BufferedInputStream(input));
        try {
            while (true) {
                int first = in.readUnsignedByte();
                if (first == '$') {
                    in.readUnsignedByte(); // the interleaved channel
                    // readUnsignedShort reads a two-byte big-endian length, so a frame holds at
                    // most 65535 bytes.
                    byte[] frame = new byte[in.readUnsignedShort()];
                    in.readFully(frame);
                    send(frame);
                    continue;
                }
                List<String> lines = new ArrayList<>();
                int contentLength = 0;
                // The first byte was already consumed, so it is put back in front of the first
                // line; the header ends at the first empty line.
                for (String line = (char) first + readLine(in); !line.isEmpty(); line = readLine(in)) {
                    lines.add(line);
                    if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
                        // The body length comes from Content-Length, and if it appears more than
                        // once the last one wins.
                        contentLength = Integer.parseInt(line.substring(15).trim());
                    }
                }
                // The blank line is kept so that the list still separates header lines from body
                // lines.
                lines.add("");
                if (contentLength > 0) {
                    byte[] body = new byte[contentLength];
                    in.readFully(body);
                    // The body is decoded as UTF-8 and appended line by line after the blank line.
                    lines.addAll(Arrays.asList(new String(body, StandardCharsets.UTF_8).split("\r?\n")));
                }
                client.handler.post(new DispatchTask(11, this, FixedList.copyOf(lines)));
            }
        } catch (IOException e) {
            // A closed session ends the loop this way too, and that is no error.
            if (client.state != -1) {
                sendError(e);
            }
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Drops every '\r' and stops at '\n'. Each byte becomes one char, so header bytes are not
        // decoded as UTF-8. At end of stream readUnsignedByte throws EOFException, which ends run.
        for (int c = in.readUnsignedByte(); c != '\n'; c = in.readUnsignedByte()) {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
