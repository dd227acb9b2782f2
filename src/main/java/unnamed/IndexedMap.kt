/*
 * A map kept as parallel key and value lists in insertion order, read and changed by index;
 * ValuesCollection is a live view of its values and IndexedMapIterator walks it by index.
 */
package unnamed

open class SimpleIndexedMap {
    private val keys = ArrayList<Any?>()
    private val values = ArrayList<Any?>()

    @JvmField var size = 0

    /**
     * Stores value under key, replacing the value of a key already present.
     */
    fun put(key: Any?, value: Any?) {
        val index = keys.indexOf(key)
        if (index >= 0) {
            values[index] = value
        } else {
            keys.add(key)
            values.add(value)
            size++
        }
    }

    fun keyAt(index: Int) = keys[index]

    fun valueAt(index: Int) = values[index]

    fun indexOfValue(value: Any?) = values.indexOf(value)

    fun removeAt(index: Int): Any? {
        keys.removeAt(index)
        size--
        return values.removeAt(index)
    }

    fun clear() {
        keys.clear()
        values.clear()
        size = 0
    }

    fun isEmpty() = size == 0
}

class IndexedMap : SimpleIndexedMap()

/**
 * Yields the map's keys for kind 0 and its values for kind 1; remove deletes the last entry
 * yielded from the map.
 */
class IndexedMapIterator(private val map: SimpleIndexedMap, private val kind: Int) : MutableIterator<Any?> {
    private var index = 0

    override fun hasNext() = index < map.size

    override fun next(): Any? {
        if (!hasNext()) throw NoSuchElementException()
        return if (kind == 0) map.keyAt(index++) else map.valueAt(index++)
    }

    override fun remove() {
        map.removeAt(--index)
    }
}
