package player;

import java.util.List;
import java.util.Objects;

public class PlaybackTimeline {
    public final List<PeriodWindow> periods;

    public PlaybackTimeline(List<PeriodWindow> periods) {
        this.periods = periods;
    }

    public boolean isEmpty() {
        return periods.isEmpty();
    }

    // Fills out from the period with that uid; out stays as it was when there is none.
    public PeriodWindow getPeriod(Object uid, PeriodWindow out) {
        for (PeriodWindow period : periods) {
            if (Objects.equals(period.uid, uid)) {
                out.uid = period.uid;
                out.positionInWindow = period.positionInWindow;
                break;
            }
        }
        return out;
    }
}
