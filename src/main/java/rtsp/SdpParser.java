/*
 * Splits SDP text into session-level and per-media attribute maps. a= lines before the first m=
 * line go to the session, and later ones go to the latest media section. Other line types are
 * checked for form but not stored.
 */
package rtsp;

import collect.CommonTags;
import collect.FixedList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import player.RtspException;

public final class SdpParser {
    public static SessionDescription parse(String sdp) throws RtspException {
        Map<String, String> session = new LinkedHashMap<>();
        List<Map<String, String>> media = new ArrayList<>();
        Map<String, String> current = session;
        // Accepts CRLF or LF line ends, and blank lines are skipped.
        for (String line : sdp.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            // Each line must be one letter followed by '='.
            if (line.length() < 2 || line.charAt(1) != '=') {
                throw RtspException.create("Malformed SDP line: " + line, null);
            }
            String value = line.substring(2);
            if (line.charAt(0) == 'm') {
                // Each m= line opens a new section, and its own value is not kept.
                current = new LinkedHashMap<>();
                media.add(current);
            } else if (line.charAt(0) == 'a') {
                // "a=name:value", or a flag "a=name" with an empty value.
                int colon = value.indexOf(':');
                // Splits at the first colon only, and a repeated name keeps its last value.
                current.put(colon < 0 ? value : value.substring(0, colon), colon < 0 ? "" : value.substring(colon + 1));
            }
        }
        List<CommonTags> sections = new ArrayList<>();
        for (Map<String, String> attributes : media) {
            sections.add(new CommonTags(attributes));
        }
        return new SessionDescription(new CommonTags(session), FixedList.copyOf(sections));
    }
}
