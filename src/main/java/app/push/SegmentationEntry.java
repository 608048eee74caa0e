package app.push;

import java.nio.ByteBuffer;

/**
 * A segmentation rule of a campaign. Slots: 4 key, 6 value, 8 propertyType (int), 10 operator
 * (int), 12 interval (int), 14 occurrences (int); the last two may be absent.
 */
public final class SegmentationEntry extends PushTable {

    public SegmentationEntry init(int i, ByteBuffer bb) {
        assign(i, bb);
        return this;
    }

    public String key() { return string(4); }

    public String value() { return string(6); }

    /**
     * propertyType and operator both read 0 when absent.
     */
    public int propertyType() { return int32(8, 0); }

    public int operator() { return int32(10, 0); }

    public boolean hasInterval() { return has(12); }

    /**
     * Reads 0 when absent; use hasInterval to tell that apart from a real 0. occurrences works the
     * same way.
     */
    public int interval() { return int32(12, 0); }

    public boolean hasOccurrences() { return has(14); }

    public int occurrences() { return int32(14, 0); }
}
