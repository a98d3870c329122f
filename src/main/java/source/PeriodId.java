/*
 * Identifies a period by uid and ad group index, with value equality over both so that it can
 * serve as a map key.
 */
package source;

import java.util.Objects;

public class PeriodId {
    public final Object uid;
    // -1 when the period is not an ad.
    public final int adGroupIndex;

    public PeriodId(Object uid, int adGroupIndex) {
        this.uid = uid;
        this.adGroupIndex = adGroupIndex;
    }

    public boolean isAd() {
        return adGroupIndex != -1;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PeriodId && Objects.equals(uid, ((PeriodId) other).uid)
                && adGroupIndex == ((PeriodId) other).adGroupIndex;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null uid, matching the null-tolerant equals.
        return Objects.hashCode(uid) * 31 + adGroupIndex;
    }
}
