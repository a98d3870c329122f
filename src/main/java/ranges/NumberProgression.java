package ranges;

// first, first + step, ... up to last, where last is the last element actually reached.
public class NumberProgression {
    public final int first;
    public final int last;
    public final int step;

    public NumberProgression(int first, int last, int step) {
        this.first = first;
        this.step = step;
        if (step > 0) {
            this.last = first >= last ? last : last - mod(mod(last, step) - mod(first, step), step);
        } else {
            this.last = first <= last ? last : last + mod(mod(first, -step) - mod(last, -step), -step);
        }
    }

    // Modulo that stays non-negative for negative a, so the distance to last is right either side of 0.
    private static int mod(int a, int b) {
        int m = a % b;
        return m >= 0 ? m : m + b;
    }
}
