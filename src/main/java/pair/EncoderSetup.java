/*
 * An untyped pair; MediaFormatFactory puts the sink first and the format second.
 */
package pair;

public class EncoderSetup {
    public final Object first;
    public final Object second;

    public EncoderSetup(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
