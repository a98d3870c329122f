package util;

import android.os.Build;

public final class ClockUtil {
    public static int sdkInt = Build.VERSION.SDK_INT;

    public static long toMillis(long us) {
        return us / 1000;
    }

    public static long toMicros(long ms) {
        return ms * 1000;
    }
}
