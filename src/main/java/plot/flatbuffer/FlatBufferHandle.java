/*
 * Holds a byte buffer and a position within it, both publicly mutable.
 */
package plot.flatbuffer;

import java.nio.ByteBuffer;

public class FlatBufferHandle {
    public ByteBuffer buffer;
    public int position;
}
