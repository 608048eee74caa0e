package app.push;

import java.nio.ByteBuffer;

/**
 * A period in which a campaign is active. Slots: 4 startTimestamp (long), 6 endTimestamp (long).
 */
public final class TimespanEntry extends PushTable {

    public TimespanEntry init(int i, ByteBuffer bb) {
        assign(i, bb);
        return this;
    }

    public long startTimestamp() { return int64(4, 0L); }

    public long endTimestamp() { return int64(6, 0L); }
}
