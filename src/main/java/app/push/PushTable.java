package app.push;

import java.nio.ByteBuffer;

import plot.flatbuffer.FlatBufferTable;

/**
 * Field readers shared by the nested tables of a {@link PushPayload}; each reads the field at a
 * vtable slot and returns the given default when the field is absent.
 */
abstract class PushTable extends FlatBufferTable {

    /**
     * Shared by the subclasses' init methods, so a single instance can be moved from element to
     * element.
     */
    final void assign(int i, ByteBuffer bb) {
        this.buffer = bb;
        this.position = i;
    }

    final boolean has(int slot) {
        return getFieldOffset(slot) != 0;
    }

    /**
     * No presence check: call only when the vector at slot is present and j is below its length.
     */
    final int intAt(int slot, int j) {
        return buffer.getInt(getVectorStart(getFieldOffset(slot)) + j * 4);
    }

    final String string(int slot) {
        int o = getFieldOffset(slot);
        // Null, not empty, when the string is absent.
        return o != 0 ? getString(o + position) : null;
    }

    final int int32(int slot, int defaultValue) {
        int o = getFieldOffset(slot);
        return o != 0 ? buffer.getInt(o + position) : defaultValue;
    }

    final long int64(int slot, long defaultValue) {
        int o = getFieldOffset(slot);
        return o != 0 ? buffer.getLong(o + position) : defaultValue;
    }

    final double float64(int slot, double defaultValue) {
        int o = getFieldOffset(slot);
        return o != 0 ? buffer.getDouble(o + position) : defaultValue;
    }

    final boolean bool(int slot, boolean defaultValue) {
        int o = getFieldOffset(slot);
        // Any nonzero byte reads as true.
        return o != 0 ? buffer.get(o + position) != 0 : defaultValue;
    }

    final int vectorLength(int slot) {
        int o = getFieldOffset(slot);
        return o != 0 ? getVectorLength(o) : 0;
    }

    /** Absolute position of table element {@code j} of the vector at {@code slot}. */
    final int tableAt(int slot, int j) {
        // Elements are 4-byte offsets, so element j sits at start + j*4. Like intAt, this assumes
        // the vector is present.
        return readOffset(getVectorStart(getFieldOffset(slot)) + j * 4);
    }
}
