/*
 * Lazy sequences for FlowUtils and MappedIterator: a mapped sequence passes its source's items
 * through a transformer, a filtered one keeps the items whose predicate answer equals sendWhen.
 * Nothing is evaluated ahead of the iterator that pulls it.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference

abstract class SequenceOps

fun interface ItemSequence {
    operator fun iterator(): Iterator<Any?>
}

fun interface ThrowableCallback {
    fun invoke(value: Any?): Any?
}

fun interface StateUpdater {
    fun invoke(ref: AtomicReference<*>, value: Any?)
}

open class MappedSequence(val sequence: ItemSequence, val transformer: (Any?) -> Any?) : ItemSequence {
    override fun iterator(): Iterator<Any?> = MappedIterator(this)
}

/**
 * Maps its wrapper's items through callback; kind 2, the one createSequence builds, is the only one.
 */
class SequenceWrapper(wrapper: ItemSequence, callback: ThrowableCallback, val kind: Int) :
    MappedSequence(wrapper, callback::invoke)

class FilteredSequence(
    private val sequence: ItemSequence,
    private val sendWhen: Boolean,
    private val predicate: (Any?) -> Boolean,
) : ItemSequence {
    override fun iterator() = sequence.iterator().asSequence().filter { predicate(it) == sendWhen }.iterator()
}

/**
 * The predicate createSequence filters with: kind 9 tests for null, so filtering with sendWhen
 * false drops the nulls.
 */
class KindedFunction(val kind: Int) : (Any?) -> Boolean {
    override fun invoke(item: Any?) = item == null
}

object EmptyCollections {
    @JvmField val EMPTY: List<Any?> = emptyList()
}
