package app.push;

import java.nio.ByteBuffer;

/**
 * A campaign of a data update (one row of the campaign table with its segmentation properties
 * and timespans). Slots: 4 serverId, 6 message, 8 handlerType (int), 10 data, 12 triggerOnExit,
 * 14 dwellingMinutes (int), 16 experimentId, 18 experimentMessageId (int), 20 startTimestamp
 * (long, local wall-clock millis, absent = none), 22 endTimestamp (long, likewise), 24 ignoreAppCooldown (bool),
 * 26 segmentationProperties ([SegmentationEntry]), 28 timespans ([TimespanEntry]).
 */
public final class CampaignEntry extends PushTable {

    /**
     * Points this reader at the table at absolute position i of bb and returns it, so one object
     * can be reused for every element of a vector.
     */
    public CampaignEntry init(int i, ByteBuffer bb) {
        assign(i, bb);
        return this;
    }

    public String serverId() { return string(4); }

    public String message() { return string(6); }

    public int handlerType() { return int32(8, 0); }

    public String data() { return string(10); }

    public boolean triggerOnExit() { return bool(12, false); }

    public int dwellingMinutes() { return int32(14, 0); }

    public String experimentId() { return string(16); }

    public int experimentMessageId() { return int32(18, 0); }

    public boolean hasStartTimestamp() { return has(20); }

    /**
     * Reads 0 when absent, which looks like a real value, so check hasStartTimestamp first; the
     * same holds for the end.
     */
    public long startTimestamp() { return int64(20, 0L); }

    public boolean hasEndTimestamp() { return has(22); }

    public long endTimestamp() { return int64(22, 0L); }

    public boolean ignoreAppCooldown() { return bool(24, false); }

    public int segmentationPropertiesLength() { return vectorLength(26); }

    /**
     * Fills obj with element j. j is not checked here, so keep it below
     * segmentationPropertiesLength(); timespans works the same way.
     */
    public SegmentationEntry segmentationProperties(SegmentationEntry obj, int j) {
        return obj.init(tableAt(26, j), buffer);
    }

    public int timespansLength() { return vectorLength(28); }

    public TimespanEntry timespans(TimespanEntry obj, int j) {
        return obj.init(tableAt(28, j), buffer);
    }
}
