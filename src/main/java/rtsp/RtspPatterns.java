/*
 * Parses and formats the text parts of RTSP messages. It holds regexes for status, request and
 * Session lines, and maps between method names and method numbers. It also splits user info off a
 * URI and reads auth challenges and Public headers. Method numbers are indexes into one name
 * table, so parseMethod and methodName invert each other for 1 to 12. Every member is static, and
 * the class keeps no changing state.
 */
package rtsp;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RtspPatterns {
    /**
     * Group 1 is the numeric status code and group 2 the reason phrase: "RTSP/1.0 401
     * Unauthorized" gives "401" and "Unauthorized".
     */
    public static final Pattern STATUS_LINE = Pattern.compile("RTSP/1\\.0 (\\d+) (.+)");
    public static final Pattern REQUEST_LINE = Pattern.compile("([A-Z_]+) (\\S+) RTSP/1\\.0");
    /**
     * Group 1 is the session id and group 2 the optional timeout digits, or null:
     * "A1b2;timeout=60" gives "A1b2" and "60".
     */
    public static final Pattern SESSION_HEADER = Pattern.compile("([\\w$\\-.+]+)(?:;\\s?timeout=(\\d+))?");
    public static final String LINE_SEPARATOR = "\r\n";

    /**
     * Only quoted parameters match, so an unquoted one such as algorithm=MD5 is skipped.
     */
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    // Indexed by method number.
    private static final String[] METHODS = {null, "ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY",
            "PLAY_NOTIFY", "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN"};

    public static int parseMethod(String method) {
        // Starts at 1 because slot 0 holds null and names no method; "PLAY" returns 6.
        for (int number = 1; number < METHODS.length; number++) {
            if (METHODS[number].equals(method)) {
                return number;
            }
        }
        // An unknown name, or a known one in different case, is rejected rather than mapped.
        throw new IllegalArgumentException(method);
    }

    public static String methodName(int method) {
        // Number 0 yields null, and a number outside 0 to 12 throws
        // ArrayIndexOutOfBoundsException.
        return METHODS[method];
    }

    public static Uri removeUserInfo(Uri uri) {
        if (uri.getUserInfo() == null) {
            return uri;
        }
        String authority = uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "");
        return uri.buildUpon().encodedAuthority(authority).build();
    }

    // {user, password}, or null when the uri has no user info.
    public static String[] parseUserInfo(Uri uri) {
        String userInfo = uri.getUserInfo();
        if (userInfo == null) {
            return null;
        }
        int colon = userInfo.indexOf(':');
        // Splits at the first colon, so a password may itself contain colons; "u" alone gives
        // {"u", ""}.
        return colon < 0 ? new String[] {userInfo, ""} : new String[] {userInfo.substring(0, colon), userInfo.substring(colon + 1)};
    }

    public static AuthInfo parseAuthHeader(String header) {
        String trimmed = header.trim();
        // Any challenge that does not begin with Digest, in any case, is treated as Basic.
        int scheme = trimmed.regionMatches(true, 0, "Digest", 0, 6) ? AuthInfo.DIGEST : AuthInfo.BASIC;
        String realm = "";
        String nonce = "";
        String opaque = null;
        Matcher matcher = AUTH_PARAM.matcher(trimmed);
        while (matcher.find()) {
            // Names match case-insensitively, and a repeated parameter keeps its last value;
            // missing ones leave realm and nonce empty and opaque null.
            String name = matcher.group(1).toLowerCase();
            if (name.equals("realm")) {
                realm = matcher.group(2);
            } else if (name.equals("nonce")) {
                nonce = matcher.group(2);
            } else if (name.equals("opaque")) {
                opaque = matcher.group(2);
            }
        }
        return new AuthInfo(scheme, realm, nonce, opaque);
    }

    // The method numbers in a Public header; empty when there is none.
    public static List<Integer> parsePublicHeader(String header) {
        List<Integer> methods = new ArrayList<>();
        if (header != null) {
            // Splits on a comma plus at most one space, and trim removes any further spaces, so
            // "OPTIONS, PLAY" gives [4, 6].
            for (String name : header.split(",\\s?")) {
                methods.add(parseMethod(name.trim()));
            }
        }
        return methods;
    }
}
