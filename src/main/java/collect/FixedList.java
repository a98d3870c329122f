/*
 * Presents an array as a read-only List, since AbstractList rejects add, set and remove. copyOf
 * takes a snapshot via toArray, so later changes to the source do not show. The constructor keeps
 * the given array itself.
 */
package collect;

import java.util.AbstractList;
import java.util.Collection;

// An immutable list over an array.
public class FixedList<E> extends AbstractList<E> {
    final Object[] elements;

    public FixedList(Object[] elements) {
        this.elements = elements;
    }

    public static <E> FixedList<E> copyOf(Collection<? extends E> items) {
        return new FixedList<>(items.toArray());
    }

    @Override
    public E get(int index) {
        return (E) elements[index];
    }

    @Override
    public int size() {
        return elements.length;
    }

    public FixedListIterator<E> elementIterator() {
        return new FixedListIterator<>(elements);
    }
}
