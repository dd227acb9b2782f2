/*
 * Live Collection view over an indexed map's values, where every read and removal goes straight to
 * the map by index. Adding is rejected, because a value has no key to go with it. Clearing or
 * removing through the view changes the map itself.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

public final class ValuesCollection implements Collection {
    public final IndexedMap map;

    public ValuesCollection(IndexedMap map) {
        this.map = map;
    }

    @Override
    public final boolean add(Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        this.map.clear();
    }

    @Override
    public final boolean contains(Object value) {
        // Membership is a linear value lookup, so a value is contained when indexOfValue finds any
        // index for it.
        return this.map.indexOfValue(value) >= 0;
    }

    @Override
    public final boolean containsAll(Collection collection) {
        // An empty argument collection returns true without touching the map.
        for (Object item : collection) {
            if (this.contains(item)) continue;
            return false;
        }
        return true;
    }

    @Override
    public final boolean isEmpty() {
        return this.map.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        // The iterator walks the same map; its second argument picks what it yields.
        return new IndexedMapIterator(this.map, 1);
    }

    @Override
    public final boolean remove(Object value) {
        SimpleIndexedMap source = this.map;
        // Only the first matching index is removed, so a value stored under several keys leaves
        // its other entries in place.
        int index = source.indexOfValue(value);
        if (index >= 0) {
            source.removeAt(index);
            return true;
        }
        return false;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        SimpleIndexedMap source = this.map;
        int count = source.size;
        boolean changed = false;
        int index = 0;
        // After a removal, index is stepped back and count lowered so the entry now in that slot
        // is checked. Example: values [a,b,a] with {a} removes at 0, keeps b at 0, removes at 1,
        // and returns true.
        while (index < count) {
            if (collection.contains(source.valueAt(index))) {
                source.removeAt(index);
                --index;
                --count;
                changed = true;
            }
            ++index;
        }
        return changed;
    }

    @Override
    public final boolean retainAll(Collection collection) {
        SimpleIndexedMap source = this.map;
        int count = source.size;
        boolean changed = false;
        int index = 0;
        while (index < count) {
            // The mirror of removeAll: entries whose value is absent from the collection are
            // removed, with the same index step-back.
            if (!collection.contains(source.valueAt(index))) {
                source.removeAt(index);
                --index;
                --count;
                changed = true;
            }
            ++index;
        }
        return changed;
    }

    @Override
    public final int size() {
        return this.map.size;
    }

    @Override
    public final Object[] toArray(Object[] objectArray) {
        SimpleIndexedMap source = this.map;
        int count = source.size;
        Object[] target = objectArray;
        // A too-small array is replaced by a new one of the same component type, sized to the map.
        if (objectArray.length < count) {
            target = (Object[]) Array.newInstance(objectArray.getClass().getComponentType(), count);
        }
        for (int i = 0; i < count; ++i) {
            target[i] = source.valueAt(i);
        }
        // A larger array gets null just after the last value. Example: a length-5 array over 3
        // values fills slots 0–2, nulls slot 3, and leaves slot 4 as it was.
        if (target.length > count) {
            target[count] = null;
        }
        return target;
    }

    @Override
    public final Object[] toArray() {
        SimpleIndexedMap source = this.map;
        int count = source.size;
        Object[] objectArray = new Object[count];
        for (int i = 0; i < count; ++i) {
            objectArray[i] = source.valueAt(i);
        }
        return objectArray;
    }
}
