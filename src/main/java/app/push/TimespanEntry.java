package app.push;

import java.nio.ByteBuffer;

/**
 * A period in which a campaign is active. Slots: 4 startTimestamp (long), 6 endTimestamp (long);
 * an absent bound is open.
 */
public final class TimespanEntry extends PushTable {

    public TimespanEntry init(int i, ByteBuffer bb) {
        assign(i, bb);
        return this;
    }

    public boolean hasStartTimestamp() { return has(4); }

    /**
     * Reads 0 when absent, yet an absent bound means open, so check hasStartTimestamp instead of
     * testing the value.
     */
    public long startTimestamp() { return int64(4, 0L); }

    public boolean hasEndTimestamp() { return has(6); }

    public long endTimestamp() { return int64(6, 0L); }
}
