/*
 * Tests an RTSP client against a scripted peer on a loopback socket. Each test opens the
 * connection with load, then reads each client request with read and replies with answer in the
 * order the client expects, covering OPTIONS, DESCRIBE, two SETUPs and PLAY. Results reach the
 * shared Sink, which awaitSink polls while idling the main looper; awaitPlaying instead waits for
 * client.timings to be set. The client works on its own HandlerThread, so the test thread can
 * block on the socket. The last test drives RtspWriter on its own.
 */
package app.media.task;

import static app.media.task.Sink.postAndIdle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import client.RtspClient;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rtsp.RtspWriter;

// The test thread is a scripted RTSP peer on a loopback port; the client runs on a HandlerThread.
@RunWith(RobolectricTestRunner.class)
public class RtspJobsTest {
    /**
     * Range 0-10 seconds gives the 10000 ms duration checked later; the two control attributes
     * yield the trackID=1 and trackID=2 URIs.
     */
    private static final String SDP = "v=0\r\na=range:npt=0-10\r\nm=video 0 RTP/AVP 96\r\na=control:trackID=1\r\n"
            + "m=audio 0 RTP/AVP 97\r\na=control:trackID=2\r\n";

    private final Sink sink = new Sink();
    private ServerSocket server;
    private Socket peer;
    private HandlerThread thread;
    private RtspClient client;
    private String base;

    @Before
    public void listen() throws IOException {
        // Port 0 picks a free port. The backlog of 1 is enough because the client opens one
        // connection per load.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        base = "rtsp://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
        thread = new HandlerThread("rtsp-test");
        thread.start();
        client = new RtspClient(new Handler(thread.getLooper()), sink);
    }

    @After
    public void close() throws IOException {
        thread.quit();
        server.close();
    }

    private void load(String uri) throws IOException {
        // Kind 10 starts loading on the client thread; accept then blocks until the client
        // connects, and reads time out after 5 s instead of hanging.
        new Handler(thread.getLooper()).post(new DispatchTask(10, client, Uri.parse(uri)));
        peer = server.accept();
        peer.setSoTimeout(5000);
    }

    // One message from the client, its lines up to the blank line.
    private List<String> read() throws IOException {
        InputStream in = peer.getInputStream();
        StringBuilder text = new StringBuilder();
        // Reads one byte at a time until the last four characters are CRLF CRLF. Any body after
        // the blank line is left unread.
        while (text.length() < 4 || !text.substring(text.length() - 4).equals("\r\n\r\n")) {
            text.append((char) in.read());
        }
        // split drops the trailing empty strings, so the list ends with the last header line.
        return Arrays.asList(text.toString().split("\r\n"));
    }

    private void write(String text) throws IOException {
        peer.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
    }

    // Answers the request with the status, header lines and a body.
    private void answer(List<String> request, String status, String body, String... headers) throws IOException {
        // Copies the request's second line back as the reply's first header line.
        StringBuilder text = new StringBuilder("RTSP/1.0 " + status + "\r\n" + request.get(1) + "\r\n");
        for (String header : headers) {
            text.append(header).append("\r\n");
        }
        write(text + "Content-Length: " + body.length() + "\r\n\r\n" + body);
    }

    private Object awaitSink() throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 s, idling the main looper each time so that
        // results posted there get recorded. If nothing arrives, get(0) throws and the test fails.
        for (int tries = 0; tries < 500 && sink.calls.isEmpty(); tries++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sink.calls.get(0);
    }

    private void awaitPlaying() throws InterruptedException {
        // Waits about 5 s at most and does not idle the main looper; it only watches
        // client.timings.
        for (int tries = 0; tries < 500 && client.timings == null; tries++) {
            Thread.sleep(10);
        }
    }

    private void assertError(String message) throws InterruptedException {
        // An error is recorded as {code, message, details}; index 1 is the message.
        assertEquals(message, ((Object[]) awaitSink())[1]);
    }

    // OPTIONS, DESCRIBE and both SETUPs answered; gives the PLAY request.
    private List<String> setUp(String uri) throws IOException {
        load(uri);
        answer(read(), "200 OK", "", "Public: OPTIONS, DESCRIBE, SETUP, PLAY");
        List<String> describe = read();
        assertEquals("DESCRIBE " + uri + " RTSP/1.0", describe.get(0));
        answer(describe, "200 OK", SDP);
        List<String> setup = read();
        assertEquals("SETUP " + uri + "/trackID=1 RTSP/1.0", setup.get(0));
        assertTrue(setup.contains("Transport: RTP/AVP/TCP;unicast;interleaved=0-1"));
        // The session id comes back with ";timeout=60" appended, yet the second SETUP must send
        // the bare "Session: 1234".
        answer(setup, "200 OK", "", "Session: 1234;timeout=60", "Transport: RTP/AVP/TCP;interleaved=0-1");
        setup = read();
        assertTrue(setup.containsAll(List.of("Transport: RTP/AVP/TCP;unicast;interleaved=2-3", "Session: 1234")));
        answer(setup, "200 OK", "", "Session: 1234", "Transport: RTP/AVP/TCP;interleaved=2-3");
        List<String> play = read();
        assertEquals("PLAY " + uri + " RTSP/1.0", play.get(0));
        assertTrue(play.contains("Range: npt=0.000-"));
        return play;
    }

    @Test
    public void sessionPlaysAndMediaReachTheSink() throws Exception {
        answer(setUp(base + "/live"), "200 OK", "", "Range: npt=0-", "RTP-Info: url=trackID=1;seq=5;rtptime=0");
        awaitPlaying();
        // An interleaved frame: '$', channel 0, a two-byte length of 3, then the three payload
        // bytes that should reach the sink.
        peer.getOutputStream().write(new byte[] {'$', 0, 0, 3, 7, 8, 9});
        assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) awaitSink());
        assertEquals(10000, client.timing.durationMs);
        assertEquals(List.of(Uri.parse(base + "/live/trackID=1"), Uri.parse(base + "/live/trackID=2")), client.tracks);
        assertEquals(base + "/live/trackID=1", ((collect.CommonTags) client.timings.get(0)).get("url"));
        assertTrue(client.session.keepAliveTask.scheduled);

        // With loading already set, a second load is expected to leave the current session in
        // place.
        client.loading = true;
        rtsp.RtspState session = client.session;
        client.load(Uri.parse(base + "/other"));
        assertSame(session, client.session);
    }

    @Test
    public void badRtpInfoGivesNoTimings() throws Exception {
        // An RTP-Info entry without a url should yield an empty timings list, not null.
        answer(setUp(base + "/live"), "200 OK", "", "RTP-Info: seq=5;rtptime=0");
        awaitPlaying();
        assertTrue(client.timings.isEmpty());
    }

    @Test
    public void digestChallengeIsAnsweredOnce() throws Exception {
        load(base.replace("rtsp://", "rtsp://user:pass@") + "/live");
        answer(read(), "200 OK", "");
        // Both Basic and Digest are offered, and the client is expected to answer with Digest.
        answer(read(), "401 Unauthorized", "", "WWW-Authenticate: Basic realm=\"r\"",
                "WWW-Authenticate: Digest realm=\"r\", nonce=\"n\"");
        List<String> again = read();
        // Hashes user, realm and password, then method and URI, and combines the two with the
        // nonce, as HTTP digest authentication does without qop.
        String response = md5(md5("user:r:pass") + ":n:" + md5("DESCRIBE:" + base + "/live"));
        assertTrue(again.toString(), again.contains("Authorization: Digest username=\"user\", realm=\"r\", nonce=\"n\", uri=\""
                + base + "/live\", response=\"" + response + "\""));
        // A second challenge, this time with a new nonce, should end in an error rather than
        // another retry.
        answer(again, "401 Unauthorized", "", "WWW-Authenticate: Digest realm=\"r\", nonce=\"m\"");
        assertError("DESCRIBE 401");
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void redirectMovesTheDescribe() throws Exception {
        load(base + "/live");
        answer(read(), "200 OK", "");
        // The credentials in the Location should be moved into session.userInfo and left out of
        // the next DESCRIBE line.
        answer(read(), "301 Moved", "", "Location: " + base.replace("rtsp://", "rtsp://u:p@") + "/moved");
        List<String> moved = read();
        assertEquals("DESCRIBE " + base + "/moved RTSP/1.0", moved.get(0));
        assertArrayEquals(new String[] {"u", "p"}, client.session.userInfo);
        // A redirect without a Location header must fail.
        answer(moved, "302 Found", "");
        assertError("Redirection without new location.");
    }

    @Test
    public void describeFailuresReachTheSink() throws Exception {
        // Each row holds the DESCRIBE status, the SDP body and the expected error: a 404, an SDP
        // with no media section, and a malformed npt range followed by valid media sections.
        String[][] cases = {{"404 Not Found", "", "DESCRIBE 404"}, {"200 OK", "v=0\r\n", "No playable track."},
                {"200 OK", "v=0\r\na=range:npt=x\r\n" + SDP.substring(SDP.indexOf("m=")), "SDP format error."}};
        for (String[] describe : cases) {
            sink.calls.clear();
            // Each case opens a fresh connection, and the new peer replaces the previous one.
            load(base + "/live");
            answer(read(), "200 OK", "");
            answer(read(), describe[0], describe[1]);
            assertError(describe[2]);
        }
        sink.calls.clear();
        load(base + "/live");
        // The Public list lacks DESCRIBE, so the error should come straight after OPTIONS.
        answer(read(), "200 OK", "", "Public: OPTIONS, SETUP");
        assertError("DESCRIBE not supported.");
    }

    @Test
    public void setupReplyWithoutSessionFails() throws Exception {
        load(base + "/live");
        answer(read(), "200 OK", "");
        answer(read(), "200 OK", SDP);
        answer(read(), "200 OK", "", "Transport: RTP/AVP/TCP;interleaved=0-1");
        // A SETUP reply without a Session header should give an error whose details, at index 2,
        // is an IOException.
        assertTrue(((Object[]) awaitSink())[2] instanceof IOException);
    }

    @Test
    public void serverRequestIsRefusedAndItsCSeqSkipped() throws Exception {
        load(base + "/live");
        List<String> options = read();
        // A request sent by the server mid-exchange must be refused with 405, and the reply must
        // echo its CSeq 7.
        write("GET_PARAMETER " + base + "/live RTSP/1.0\r\nCSeq: 7\r\n\r\n");
        List<String> reply = read();
        assertEquals("RTSP/1.0 405 Method Not Allowed", reply.get(0));
        assertTrue(reply.contains("CSeq: 7"));
        answer(options, "200 OK", "");
        // After the server used CSeq 7, the client's next request is expected to carry 8.
        assertTrue(read().contains("CSeq: 8"));
    }

    @Test
    public void writerWritesAndIgnoresAFailingStream() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The three-argument constructor has no kind number; the bytes should be written unchanged
        // to the stream.
        postAndIdle(new DispatchTask(new RtspWriter(output), new byte[] {1, 2}, new ArrayList<>()));
        assertArrayEquals(new byte[] {1, 2}, output.toByteArray());
        // This stream throws on every write, and the test passes only if no exception escapes
        // postAndIdle.
        postAndIdle(new DispatchTask(new RtspWriter(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("closed");
            }
        }), new byte[] {1}, null));
    }
}
