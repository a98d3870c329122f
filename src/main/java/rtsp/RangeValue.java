/*
 * Parses an npt Range value into milliseconds. A start of now counts as 0, and an open end leaves
 * the duration UNSET. For example, npt=10.5-20 gives a start of 10500 and a duration of 9500.
 */
package rtsp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import player.RtspException;

// An npt range: its start, and its length when it has an end.
public class RangeValue {
    public static final long UNSET = -9223372036854775807L;
    public static final RangeValue DEFAULT = new RangeValue(0, UNSET);
    private static final Pattern NPT = Pattern.compile("npt[:=]\\s*(now|[\\d.]+)-([\\d.]+)?");

    public final long startMs;
    public final long durationMs;

    public RangeValue(long startMs, long durationMs) {
        this.startMs = startMs;
        this.durationMs = durationMs;
    }

    public static RangeValue parse(String range) throws RtspException {
        Matcher matcher = NPT.matcher(range.trim());
        // The whole trimmed string must match, so anything else, such as a clock= range, becomes
        // an RtspException.
        if (!matcher.matches()) {
            throw RtspException.create(range, null);
        }
        // The pattern admits strings such as 1.2.3 that parseDouble rejects, hence the catch.
        try {
            long startMs = matcher.group(1).equals("now") ? 0 : (long) (Double.parseDouble(matcher.group(1)) * 1000);
            String end = matcher.group(2);
            // The long cast cuts off fractions below a millisecond.
            return new RangeValue(startMs, end == null ? UNSET : (long) (Double.parseDouble(end) * 1000) - startMs);
        } catch (NumberFormatException e) {
            throw RtspException.create(range, e);
        }
    }
}
