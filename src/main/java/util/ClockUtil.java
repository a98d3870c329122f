/*
 * Converts between microseconds and milliseconds; toMillis truncates, so 1999 µs gives 1 ms.
 */
package util;

public final class ClockUtil {
    public static long toMillis(long us) {
        return us / 1000;
    }

    public static long toMicros(long ms) {
        return ms * 1000;
    }
}
