/*
 * Tests path resolution, lazy and filtering sequences, a values view over an indexed map, and some
 * coroutine internals, without Android. Paths are built from UTF-8 bytes, resolved, and read back
 * as strings. The sequence tests share one helper that wraps varargs in an `ItemSequence`.
 */
package unnamed

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancelHandler
import kotlinx.coroutines.internal.Concurrent_commonKt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import unnamed.PathUtils.resolve

class PathsCollectionsCoroutinesTest {
    /**
     * Resolves the child against the parent, passing true as the last argument, then turns the
     * resulting bytes back into a `String`.
     */
    private fun resolve(parent: String, child: String) =
        String(FilePath(parent.encodeUtf8()).resolve(FilePath(child.encodeUtf8()), true).bytes.internalArray())

    @Test
    fun pathsResolveAndNormalize() {
        // ".." removes the last parent segment, so "a/b" plus "../c" gives "a/c".
        assertEquals("a/c", resolve("a/b", "../c"))
        // Backslash-separated drive paths resolve the same way and keep their separator.
        assertEquals("C:\\y", resolve("C:\\x", "..\\y"))
        // An absolute child replaces the parent and is kept as written, with its ".." untouched.
        assertEquals("/x/../y", resolve("a/b", "/x/../y"))
        assertEquals("\\\\host\\share\\a", resolve("\\\\host\\share", "a"))
        // "." segments and doubled slashes collapse, giving "a/b/c".
        assertEquals("a/b/c", resolve("a", "./b//c"))
        assertEquals("x", resolve("", "x"))
    }

    private fun items(vararg values: Any?) = ItemSequence { values.iterator() }

    @Test
    fun filteredSequenceDrainsInOrder() {
        // The transform returning null drops that element, so 2 disappears, while a null input
        // still reaches it and becomes "#null".
        val mapped = FlowUtils.createSequence(SequenceWrapper(items(1, null, 2, 3), { it }, 2)) { if (it == 2) null else "#$it" }
        assertEquals(listOf("#1", "#null", "#3"), FlowUtils.toList(mapped))
        // An empty sequence yields the shared `EMPTY` list rather than a new one.
        assertSame(EmptyCollections.EMPTY, FlowUtils.toList(items()))
        assertEquals(listOf(5), FlowUtils.toList(FlowUtils.createSequence(SequenceWrapper(items(5, null), { it }, 2)) { it }))
    }

    @Test
    fun mappedIteratorTransformsOnePerNext() {
        var calls = 0
        // The transform runs lazily: zero calls before the first `next`, then one call per
        // element.
        val iterator = MappedSequence(items("a", "b")) { calls++; "$it!" }.iterator()
        assertEquals(0, calls)
        assertEquals("a!", iterator.next())
        assertEquals(1, calls)
        assertEquals("b!", iterator.next())
        assertFalse(iterator.hasNext())
    }

    @Test
    fun valuesViewChangesItsMap() {
        val map = IndexedMap().apply { put(1, "a"); put(2, "a"); put(3, "b") }
        val values = ValuesCollection(map)
        assertEquals(3, values.size)
        assertTrue(values.contains("b"))
        assertEquals(listOf("a", "a", "b"), values.toList())
        assertThrows(UnsupportedOperationException::class.java) { values.add("c") }
        // `removeAll` deletes every map entry whose value matches, so both "a" keys go and only
        // key 3 remains.
        assertTrue(values.removeAll(listOf("a")))
        assertEquals(listOf(3), (0 until map.size).map { map.keyAt(it) })
        assertFalse(values.removeAll(listOf("z")))
        map.put(4, "c")
        // `retainAll` drops entries whose values are not listed, leaving only key 4.
        assertTrue(values.retainAll(listOf("c")))
        assertEquals(listOf(4), (0 until map.size).map { map.keyAt(it) })
        assertTrue(values.remove("c"))
        assertFalse(values.remove("c"))
        map.put(5, "d")
        // Removing through the values iterator deletes the entry from the backing map.
        values.iterator().apply { next(); remove() }
        assertTrue(map.isEmpty())
    }

    class Collect : ThrowableCallback {
        val causes = ArrayList<Any?>()

        override fun invoke(value: Any?): Any? = causes.add(value)
    }

    @Test
    fun cancelHandlerForwardsAndPrints() {
        val callback = Collect()
        val handler = CancelHandler.UserSupplied(callback)
        val cause = IllegalStateException()
        handler.invoke(cause)
        assertEquals(listOf(cause), callback.causes)
        // `toString` shows the callback's simple class name followed by the handler's identity
        // hash in hex.
        assertEquals("CancelHandler.UserSupplied[Collect@${Integer.toHexString(System.identityHashCode(handler))}]", handler.toString())
    }

    @Test
    fun loopRunsUntilTheUpdaterThrows() {
        val reference = AtomicReference<Any?>(0)
        val seen = ArrayList<Any?>()
        assertThrows(IndexOutOfBoundsException::class.java) {
            // `loop` re-reads the reference on each pass and calls the block until it throws. Here
            // it sees 0, 1 and 2, then the exception propagates out.
            Concurrent_commonKt.loop(reference) { ref, value ->
                assertSame(reference, ref)
                seen += value
                if (seen.size == 3) throw IndexOutOfBoundsException()
                reference.set(value as Int + 1)
            }
        }
        assertEquals(listOf(0, 1, 2), seen)
        assertEquals("addSuppressed", SuppressedExceptions.addSuppressedMethod?.name)
    }
}
