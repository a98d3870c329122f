/*
 * Builds an ordered map from names to values. Each name is trimmed and then normalized, and each
 * value is trimmed. A repeated name gathers all its values in insertion order. The three-argument
 * constructor seeds CSeq and, when given, User-Agent and Session. Both callback methods do nothing
 * here.
 */
package headers;

import collect.TrackList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import rtsp.RangeValue;
import rtsp.RtspHeaders;

// Collects RTSP headers in order. It is also the listener side of a session, which RtspClient overrides.
public class HeaderBuilder {
    public final Map<String, List<String>> values;

    public HeaderBuilder(int expectedHeaders) {
        values = new LinkedHashMap<>(expectedHeaders);
    }

    public HeaderBuilder(int cSeq, String userAgent, String sessionId) {
        // A capacity hint only; the map still grows past seven names.
        this(7);
        add("CSeq", String.valueOf(cSeq));
        if (userAgent != null) {
            add("User-Agent", userAgent);
        }
        if (sessionId != null) {
            add("Session", sessionId);
        }
    }

    public HeaderBuilder add(String name, String value) {
        values.computeIfAbsent(RtspHeaders.normalizeName(name.trim()), key -> new ArrayList<>()).add(value.trim());
        return this;
    }

    // Lines of the form "Name: value".
    public HeaderBuilder addAll(List lines) {
        for (Object line : lines) {
            String text = (String) line;
            int colon = text.indexOf(':');
            // A line with no colon, or with a colon at index 0, is skipped, so an empty name is
            // never stored. For example, "CSeq: 3" adds the value 3 under CSeq.
            if (colon > 0) {
                add(text.substring(0, colon), text.substring(colon + 1));
            }
        }
        return this;
    }

    public void onSessionError(String message, Throwable cause) {
    }

    public void onTimelineReady(RangeValue range, TrackList tracks) {
    }
}
