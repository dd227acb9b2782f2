/*
 * Lazily applies the source's transformer to each element as it is pulled, never evaluating ahead
 * of next.
 */
package unnamed

/**
 * An [Iterator] that maps values of the source's underlying sequence through the source's transformer.
 */
public class MappedIterator(val source: MappedSequence) : Iterator<Any?> {
    val iterator = source.sequence.iterator()

    override fun hasNext() = iterator.hasNext()

    override fun next() = source.transformer(iterator.next())
}
