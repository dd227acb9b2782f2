/*
 * Paths and bytes for PathUtils and Source: FilePath holds a path as UTF-8 bytes, ByteSequence is
 * an immutable run of bytes, and DataBuffer (ByteQueue to PathUtils) a growable queue that is
 * written at its end and read from its front.
 */
package unnamed

import java.io.File

class FilePath(@JvmField val bytes: ByteSequence) {
    /**
     * The volume root at the start of this path, such as "/", "C:\" or "\\host", or null.
     */
    val root: FilePath?
        get() = with(PathUtils) { getVolumeLength() }
            .takeIf { it != -1 }
            ?.let { FilePath(ByteSequence(bytes.internalArray().copyOf(it))) }

    companion object {
        @JvmField val DirSeparator: String = File.separator
    }
}

class ByteSequence(private val data: ByteArray) {
    val size: Int get() = data.size

    fun getByte(index: Int): Byte = data[index]

    fun internalArray(): ByteArray = data

    fun indexOf(other: ByteSequence): Int = indexOf(other.data, 0)

    /**
     * The first index at or after fromIndex where other starts, or -1.
     */
    fun indexOf(other: ByteArray, fromIndex: Int): Int =
        (fromIndex.coerceAtLeast(0)..data.size - other.size)
            .firstOrNull { start -> other.indices.all { data[start + it] == other[it] } } ?: -1

    override fun equals(other: Any?) = other is ByteSequence && data.contentEquals(other.data)

    override fun hashCode() = data.contentHashCode()

    companion object {
        @JvmField val EMPTY = ByteSequence(ByteArray(0))
    }
}

fun String.encodeUtf8() = ByteSequence(toByteArray(Charsets.UTF_8))

typealias ByteQueue = DataBuffer

class DataBuffer {
    private val bytes = ArrayList<Byte>()

    val size: Long get() = bytes.size.toLong()

    fun write(source: ByteSequence) {
        source.internalArray().forEach { bytes.add(it) }
    }

    /**
     * Moves byteCount bytes from the front of source to the end of this buffer.
     */
    fun write(source: DataBuffer, byteCount: Long) {
        repeat(byteCount.toInt()) { bytes.add(source.readByte()) }
    }

    fun startsWith(prefix: ByteSequence) =
        size >= prefix.size && prefix.internalArray().withIndex().all { (index, byte) -> bytes[index] == byte }

    fun readByte(): Byte = bytes.removeAt(0)

    /**
     * The index of the first byte that is any of targets' bytes, or -1.
     */
    fun indexOfElement(targets: ByteSequence): Long = bytes.indexOfFirst { it in targets.internalArray() }.toLong()

    fun getByte(index: Long): Byte = bytes[index.toInt()]

    fun exhausted() = bytes.isEmpty()

    fun readBytes(byteCount: Long) = ByteSequence(ByteArray(byteCount.toInt()) { readByte() })
}
