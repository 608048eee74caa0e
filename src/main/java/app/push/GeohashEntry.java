package app.push;

import java.nio.ByteBuffer;

/**
 * A geohash of a data update with its version and the notifications inside it.
 * Slots: 4 value (string), 6 version (long), 8 notifications ([NotificationEntry]).
 */
public final class GeohashEntry extends PushTable {

    public GeohashEntry init(int i, ByteBuffer bb) {
        assign(i, bb);
        return this;
    }

    public String value() {
        return string(4);
    }

    public long version() {
        return int64(6, 0L);
    }

    /**
     * 0 when the notifications vector is absent.
     */
    public int getNotificationCount() {
        return vectorLength(8);
    }

    /**
     * Reuses obj for element j. j is not checked here, so keep it below getNotificationCount().
     */
    public NotificationEntry notifications(NotificationEntry obj, int j) {
        return obj.init(tableAt(8, j), buffer);
    }
}
