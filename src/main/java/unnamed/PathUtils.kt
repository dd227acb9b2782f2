/*
 * Joins and normalizes paths held as UTF-8 bytes, accepting both slash and backslash separators,
 * Unix roots, Windows drive letters and double-backslash host volumes. resolve returns an absolute
 * child unchanged; otherwise it joins parent and child with a chosen separator into a ByteQueue
 * and hands it to normalize. normalize reads from that queue: it first writes any root or drive
 * prefix to a new buffer, then splits the rest into segments, dropping "." and empty ones and
 * folding ".." when asked, and rejoins them with one separator.
 */
package unnamed

object PathUtils {

    /**
     * Separators and dot segments as byte sequences, so paths are compared without decoding to
     * strings.
     */
    @JvmField val SLASH = "/".encodeUtf8()
    @JvmField val BACKSLASH = "\\".encodeUtf8()
    @JvmField val ANY_SLASH = "/\\".encodeUtf8()
    @JvmField val DOT = ".".encodeUtf8()
    @JvmField val DOT_DOT = "..".encodeUtf8()

    @JvmStatic
    fun FilePath.resolve(child: FilePath, normalize: Boolean): FilePath {
        return when {
            // A child with a volume root, such as "/x", "C:\x" or a backslash-prefixed path,
            // replaces the parent entirely.
            child.getVolumeLength() != -1 -> {
                child
            }
            child.root != null -> {
                child
            }
            else -> {
                // The parent's separator wins, then the child's, then the platform default; e.g.
                // parent "a/b" with child "c\d" joins with "/".
                val separator = findSeparator(this) ?: findSeparator(child) ?: toSeparator(FilePath.DirSeparator)

                ByteQueue().apply {
                    write(this@resolve.bytes)
                    // An empty parent gets no separator, so resolving "x" against "" gives just
                    // "x" before normalization.
                    if (size > 0) {
                        write(separator)
                    }

                    write(child.bytes)
                }
                    .normalize(normalize)
            }
        }
    }

    @JvmStatic
    fun findSeparator(path: FilePath): ByteSequence? {
        // A forward slash anywhere wins over backslashes, e.g. "a\b/c" yields SLASH.
        return path.bytes.indexOf(SLASH)
            .takeIf {
                it != -1
            }
            ?.let { SLASH }
            ?: path.bytes.indexOf(BACKSLASH)
                .takeIf {
                    it != -1
                }
                ?.let { BACKSLASH }
    }

    @JvmStatic
    fun Byte.toSeparator(): ByteSequence {
        // Any other byte goes to RegistrarCallbacks.throwIllegalArgument with the value in the
        // message.
        return when (this) {
            '/'.code.toByte() -> SLASH
            '\\'.code.toByte() -> BACKSLASH
            else -> RegistrarCallbacks.throwIllegalArgument(
                "not a directory separator: $this"
            )
        }
    }

    @JvmStatic
    fun toSeparator(string: String): ByteSequence {
        return when (string) {
            "/" -> SLASH
            "\\" -> BACKSLASH
            else -> RegistrarCallbacks.throwIllegalArgument(
                "not a directory separator: $string"
            )
        }
    }

    /**
     * Returns the length of the volume root at the start of this path, or -1 if it has none.
     */
    @JvmStatic
    fun FilePath.getVolumeLength(): Int {
        // Examples: "/usr" gives 1; "\\host\share" gives 6, the index of the backslash after the
        // host; "\\host" gives its full length 6; "C:\x" gives 3; "C:x" and "" give -1.
        return when {
            bytes.size == 0 -> -1
            bytes.getByte(0) == '/'.code.toByte() -> 1 // path starts with '/'
            bytes.getByte(0) == '\\'.code.toByte() -> { // path starts with '\', possibly a '\\host' volume
                when {
                    bytes.size > 2 && bytes.getByte(1) == '\\'.code.toByte() -> {
                        bytes.indexOf(BACKSLASH.internalArray(), 2)
                            .let { index ->
                                if (index == -1) {
                                    bytes.size
                                } else {
                                    index
                                }
                            }
                    }
                    else -> {
                        1
                    }
                }
            }
            bytes.size > 2 && bytes.getByte(1) == ':'.code.toByte() && bytes.getByte(2) == '\\'.code.toByte() -> {
                val driveLetter = bytes.getByte(0).toInt().toChar()
                val isValidDriveLetter =
                    driveLetter in 'a'..'z' || driveLetter in 'A'..'Z'
                if (isValidDriveLetter) { // path starts with root: 'C:\some\path'
                    3
                } else {
                    -1
                }
            }
            else -> -1
        }
    }

    @JvmStatic
    fun ByteQueue.normalize(normalize: Boolean): FilePath {
        val normalized = ByteQueue()
        var separator: ByteSequence? = null
        var leadingSlashes = 0

        // Consume leading slashes; the first one decides the separator.
        while (startsWith(SLASH) || startsWith(BACKSLASH)) {
            val slash = readByte()
            if (separator == null) {
                separator = slash.toSeparator()
            }
            leadingSlashes++
        }

        // Two or more leading backslashes mark a host volume and keep two separators, while any
        // run of leading forward slashes collapses to one, e.g. "///a" becomes "/a".
        val hostVolume = leadingSlashes >= 2 && separator == BACKSLASH

        when {
            hostVolume -> {
                normalized.write(separator!!)
                normalized.write(separator)
            }
            leadingSlashes > 0 -> {
                normalized.write(separator!!)
            }
            else -> {
                // Without leading slashes, the separator comes from the first slash of either kind
                // in the rest, else the platform default.
                val index = indexOfElement(ANY_SLASH)
                if (separator == null) {
                    separator = if (index == -1L) {
                        toSeparator(FilePath.DirSeparator)
                    } else {
                        getByte(index).toSeparator()
                    }
                }

                // validate if it's `C:\`
                val windowsDriveSkip = separator == BACKSLASH && size >= 2L && getByte(1L) == ':'.code.toByte()

                if (windowsDriveSkip) {
                    val char = getByte(0L).toInt().toChar()
                    val isValidDriveChar = char in 'a'..'z' || char in 'A'..'Z'
                    if (isValidDriveChar) {
                        // Index 2 means "C:\", so drive, colon and separator (3 bytes) are written
                        // to the output; otherwise only "C:" is.
                        if (index == 2L) {
                            normalized.write(this, 3L)
                        } else {
                            normalized.write(this, 2L)
                        }
                    }
                }
            }
        }

        // Any prefix written so far makes the path rooted, so ".." may not climb above it.
        val rooted = normalized.size > 0L

        val segments = ArrayList<ByteSequence>()
        while (!exhausted()) {
            val index = indexOfElement(ANY_SLASH)
            val segment: ByteSequence
            if (index == -1L) {
                segment = readBytes(size)
            } else {
                segment = readBytes(index)
                readByte()
            }

            // For example, normalizing "a/b/../c" gives "a/c" and "/../a" gives "/a", while "../a"
            // keeps its "..". Without normalize, every ".." that is not at a root is kept as a
            // segment.
            if (segment == DOT_DOT) {
                if (rooted && segments.isEmpty()) {
                    // '..' cannot go above the root
                } else if (normalize && (rooted || segments.isNotEmpty() && segments.last() != DOT_DOT)) {
                    // Under a double-backslash root the first segment, the host, is never popped
                    // by "..".
                    if (!(hostVolume && segments.size == 1 || segments.isEmpty())) {
                        segments.removeAt(segments.size - 1)
                    }
                } else {
                    segments.add(segment)
                }
            } else if (segment != DOT && segment != ByteSequence.EMPTY) {
                segments.add(segment)
            }
        }

        for (index in 0 until segments.size) {
            if (index > 0) {
                normalized.write(separator)
            }

            normalized.write(segments[index])
        }

        // A path that collapses to nothing becomes ".", e.g. "a/.." normalized.
        if (normalized.size == 0L) {
            normalized.write(DOT)
        }

        return FilePath(normalized.readBytes(normalized.size))
    }
}
