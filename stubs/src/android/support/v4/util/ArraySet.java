// Stand-in for the support library's ArraySet: only the Set members this app uses, written for this build.
// Hands on to android.util.ArraySet.
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public final class ArraySet<E> extends AbstractSet<E> {

    private final android.util.ArraySet<E> items = new android.util.ArraySet<>();

    public ArraySet() {
    }

    @Override
    public boolean add(E item) {
        return items.add(item);
    }

    @Override
    public boolean remove(Object item) {
        return items.remove(item);
    }

    @Override
    public boolean contains(Object item) {
        return items.contains(item);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }
}
