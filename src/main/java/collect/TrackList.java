/*
 * A FixedList subtype. EMPTY is a shared zero-length instance, returned for absent header names.
 */
package collect;

public class TrackList<E> extends FixedList<E> {
    public static final TrackList EMPTY = new TrackList(new Object[0]);

    public TrackList(Object[] elements) {
        super(elements);
    }
}
