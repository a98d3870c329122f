/*
 * Walks an array from index 0 to its end. next past the end throws NoSuchElementException, and
 * remove keeps Iterator's unsupported default.
 */
package collect;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FixedListIterator<E> implements Iterator<E> {
    private final Object[] elements;
    private int index;

    public FixedListIterator(Object[] elements) {
        this.elements = elements;
    }

    @Override
    public boolean hasNext() {
        return index < elements.length;
    }

    @Override
    public E next() {
        if (index >= elements.length) {
            throw new NoSuchElementException();
        }
        return (E) elements[index++];
    }
}
