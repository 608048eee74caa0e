package app.push;

import java.nio.ByteBuffer;

/**
 * A string pair. Slots: 4 key, 6 value.
 */
public final class KeyValue extends PushTable {

    public KeyValue init(int i, ByteBuffer bb) {
        assign(i, bb);
        return this;
    }

    /**
     * Key and value are null, not empty, when absent.
     */
    public String key() { return string(4); }

    public String value() { return string(6); }
}
