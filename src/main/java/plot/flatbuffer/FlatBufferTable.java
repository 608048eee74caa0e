package plot.flatbuffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

public class FlatBufferTable {
    public ByteBuffer buffer;
    public int position;

    /**
     * Resolves the relative offset stored at {@code fromOffset} to an
     * absolute position in the buffer.
     */
    public int readOffset(int fromOffset) {
        // Stored offsets are relative to their own location, so the absolute position is the
        // stored value plus where it was read.
        return buffer.getInt(fromOffset) + fromOffset;
    }

    /**
     * Looks up {@code field} in the vtable of the current table and returns
     * its offset, or 0 when the vtable does not contain it.
     */
    public int getFieldOffset(int field) {
        // The table begins with a signed offset back to its vtable; the vtable's first short is
        // its own size in bytes, so fields beyond it read as absent (0).
        int vtable = position - buffer.getInt(position);
        return field < buffer.getShort(vtable) ? (int) buffer.getShort(vtable + field) : 0;
    }

    // Per-thread UTF-8 decoder and output buffer, reused across calls.
    public static final ThreadLocal<CharsetDecoder> decoderCache = new ThreadLocal<CharsetDecoder>() {
        @Override
        public CharsetDecoder initialValue() {
            return Charset.forName("UTF-8").newDecoder();
        }
    };

    static {
        // Built here but never stored anywhere.
        new ThreadLocal<Charset>() {
            @Override
            public Charset initialValue() {
                return Charset.forName("UTF-8");
            }
        };
    }

    public static final ThreadLocal<CharBuffer> charBufferCache = new ThreadLocal<>();

    /**
     * Decodes the length-prefixed UTF-8 string referenced at {@code offset}.
     *
     * @return the decoded string.
     */
    public String getString(int offset) {
        CharsetDecoder cd = decoderCache.get();
        cd.reset();
        int index = readOffset(offset);
        ByteBuffer bb = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        // The 4-byte little-endian length prefix comes first; the bytes follow it.
        int start = index + Integer.SIZE / Byte.SIZE;
        int length = bb.getInt(index);
        bb.position(start);
        bb.limit(start + length);
        int estimatedResultLength = (int) (length * cd.maxCharsPerByte());
        CharBuffer cb = charBufferCache.get();
        // The cached buffer only grows, so after one long string it stays large for that thread.
        if (cb == null || cb.capacity() < estimatedResultLength) {
            cb = CharBuffer.allocate(estimatedResultLength);
            charBufferCache.set(cb);
        }
        cb.clear();
        try {
            CoderResult result = cd.decode(bb, cb, true);
            // Malformed input is turned into an Error instead of being silently replaced.
            if (!result.isUnderflow()) {
                result.throwException();
            }
        } catch (CharacterCodingException x) {
            throw new Error(x);
        }
        cb.flip();
        return cb.toString();
    }

    /**
     * Compute the absolute offset in the buffer of the first element in a
     * vector.
     *
     * @param offset The 'vtable' offset of the vector field relative to the
     *            start of the table.
     * @return The absolute offset of the first element of the vector.
     */
    public int getVectorStart(int offset) {
        int vectorOffset = offset + position;
        // The vector's relative offset is followed, then the 4-byte length is skipped.
        vectorOffset += buffer.getInt(vectorOffset) + Integer.SIZE / Byte.SIZE;
        return vectorOffset;
    }

    /**
     * Compute the length of a vector.
     *
     * @param offset The 'vtable' offset of the vector field relative to the
     *            start of the table.
     * @return The length of the vector.
     */
    public int getVectorLength(int offset) {
        int vectorOffset = offset + position;
        vectorOffset += buffer.getInt(vectorOffset);
        return buffer.getInt(vectorOffset);
    }
}
