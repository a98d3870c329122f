package rtsp;

import collect.FixedList;
import collect.HeaderMultimap;
import headers.HeaderBuilder;

public class RtspHeaders {
    private static final String[] NAMES = {"Authorization", "Content-Length", "CSeq", "Location", "Public", "Range",
            "RTP-Info", "Session", "Transport", "User-Agent", "WWW-Authenticate"};

    public final HeaderMultimap values;

    public RtspHeaders(HeaderBuilder builder) {
        values = new HeaderMultimap(builder.values);
    }

    // The last value of that header, or null.
    public String get(String name) {
        FixedList found = values.get(normalizeName(name));
        return found.isEmpty() ? null : (String) found.get(found.size() - 1);
    }

    // Servers differ in case, so header names are kept in one spelling.
    public static String normalizeName(String name) {
        for (String known : NAMES) {
            if (known.equalsIgnoreCase(name)) {
                return known;
            }
        }
        return name;
    }
}
