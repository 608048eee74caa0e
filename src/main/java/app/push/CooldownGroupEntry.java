package app.push;

import java.nio.ByteBuffer;

/**
 * A cooldown group and its value. Slots: 4 id, 6 value (long).
 */
public final class CooldownGroupEntry extends PushTable {

    public CooldownGroupEntry init(int i, ByteBuffer bb) {
        assign(i, bb);
        return this;
    }

    public String id() { return string(4); }

    /**
     * Reads 0 when absent, so an unset value and a value of zero look alike.
     */
    public long value() { return int64(6, 0L); }
}
