/*
 * Closeable source whose single read method takes a DataBuffer sink and a byte count.
 */
package unnamed;

import java.io.Closeable;
import java.io.EOFException;
import java.io.InterruptedIOException;

public interface Source extends Closeable {

    long read(DataBuffer sink, long byteCount) throws EOFException, InterruptedIOException;

}
