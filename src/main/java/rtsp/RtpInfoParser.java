/*
 * Splits an RTP-Info header on commas into entries, and each entry on semicolons into trimmed
 * key=value pairs. It returns one CommonTags per entry, in header order. Each url is resolved
 * against the request uri.
 */
package rtsp;

import android.net.Uri;
import collect.CommonTags;
import collect.TrackList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import player.RtspException;

public final class RtpInfoParser {
    // Each entry: url (resolved against the uri), seq and rtptime.
    public static TrackList parse(String rtpInfo, Uri uri) throws RtspException {
        List<CommonTags> timings = new ArrayList<>();
        for (String entry : rtpInfo.split(",")) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String part : entry.split(";")) {
                int equals = part.indexOf('=');
                // Parts without '=' or with nothing before it are skipped.
                if (equals > 0) {
                    values.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
                }
            }
            String url = values.get("url");
            if (url == null) {
                // A single entry without a url fails the whole header.
                throw RtspException.create("No url in RTP-Info entry: " + entry, null);
            }
            // Putting the resolved url under the existing key keeps it in its original place in
            // the map.
            values.put("url", RtspState.resolve(uri, url).toString());
            timings.add(new CommonTags(values));
        }
        return new TrackList(timings.toArray());
    }
}
