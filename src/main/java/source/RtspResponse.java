/*
 * Holds either a parsed response or, for an RtspState, the logic that sends its requests.
 * buildRequest stamps the next CSeq, the user agent, the session and any Authorization onto a
 * PendingRequest. send records that request and writes it as text lines. retry resends the last
 * request.
 */
package source;

import android.net.Uri;
import collect.CommonTags;
import headers.HeaderBuilder;
import java.util.ArrayList;
import java.util.List;
import rtsp.PendingRequest;
import rtsp.RtspHeaders;
import rtsp.RtspPatterns;
import rtsp.RtspState;

// A response (status, RtspHeaders, body), or an RtspState's request sender (next CSeq, -, the RtspState).
public class RtspResponse {
    public int number;
    public final Object headers;
    public final Object content;
    public PendingRequest lastRequest;

    public RtspResponse(int number, Object headers, Object content) {
        this.number = number;
        this.headers = headers;
        this.content = content;
    }

    public PendingRequest buildRequest(int method, String sessionId, CommonTags extraHeaders, Uri uri) {
        RtspState owner = (RtspState) content;
        // The post-increment hands out each CSeq once, in ascending order.
        HeaderBuilder builder = new HeaderBuilder(number++, owner.userAgent, sessionId);
        if (owner.authInfo != null) {
            // Authorization is added only when authInfo is set.
            builder.add("Authorization", owner.authInfo.authorization(owner.userInfo, method, uri));
        }
        for (Object name : extraHeaders.keySet()) {
            builder.add((String) name, (String) extraHeaders.get(name));
        }
        return new PendingRequest(uri, method, new RtspHeaders(builder), extraHeaders);
    }

    public void send(PendingRequest request) {
        RtspState owner = (RtspState) content;
        // The CSeq header value is parsed as the key, so it must be numeric.
        owner.pendingRequests.put(Integer.parseInt(request.headers.get("CSeq")), request);
        lastRequest = request;
        List<String> lines = new ArrayList<>();
        lines.add(RtspPatterns.methodName(request.method) + " " + request.uri + " RTSP/1.0");
        for (Object name : request.headers.values.map.keySet()) {
            for (Object value : request.headers.values.get((String) name)) {
                lines.add(name + ": " + value);
            }
        }
        lines.add("");
        // Two empty items make the joined text end in a blank line: "Session: 1", "", "" joins to
        // "Session: 1\r\n\r\n".
        lines.add("");
        owner.messageSender.send(lines);
    }

    // The last request again, under a new CSeq and with the current credentials.
    public void retry() {
        RtspState owner = (RtspState) content;
        send(buildRequest(lastRequest.method, owner.sessionId, lastRequest.extraHeaders, lastRequest.uri));
    }
}
