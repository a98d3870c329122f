/*
 * Captures a request's uri, method number, headers and extra headers as one immutable record.
 */
package rtsp;

import android.net.Uri;
import collect.CommonTags;

public class PendingRequest {
    public final Uri uri;
    public final int method;
    public final RtspHeaders headers;
    public final CommonTags extraHeaders;

    public PendingRequest(Uri uri, int method, RtspHeaders headers, CommonTags extraHeaders) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
        this.extraHeaders = extraHeaders;
    }
}
