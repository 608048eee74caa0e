package app.push;

import java.nio.ByteBuffer;

/**
 * A segmentation rule of a campaign. Slots: 4 key, 6 value, 8 propertyType (int), 10 operator
 * (int), 12 interval (long), 14 occurrences (int).
 */
public final class SegmentationEntry extends PushTable {

    public SegmentationEntry init(int i, ByteBuffer bb) {
        assign(i, bb);
        return this;
    }

    public String key() { return string(4); }

    public String value() { return string(6); }

    public int propertyType() { return int32(8, 0); }

    public int operator() { return int32(10, 0); }

    public long interval() { return int64(12, 0L); }

    public int occurrences() { return int32(14, 0); }
}
