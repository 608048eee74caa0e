package app.push;

import java.nio.ByteBuffer;

import plot.flatbuffer.FlatBufferTable;

/**
 * One entry of a push message. Fields by vtable slot: 4 key (string), 6 data ([ubyte]).
 */
public final class Row extends FlatBufferTable {

    public Row init(int i, ByteBuffer bb) {
        this.buffer = bb;
        this.position = i;
        return this;
    }

    /**
     * 0 when the data vector is absent, so an empty vector and a missing one look alike.
     */
    public int dataLength() {
        int o = getFieldOffset(6);
        return o != 0 ? getVectorLength(o) : 0;
    }
}
