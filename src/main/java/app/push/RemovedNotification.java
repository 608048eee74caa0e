package app.push;

import java.nio.ByteBuffer;

/**
 * A notification a quick update withdraws. Slots: 4 campaignId (server id), 6 geofenceId.
 */
public final class RemovedNotification extends PushTable {

    public RemovedNotification init(int i, ByteBuffer bb) {
        assign(i, bb);
        return this;
    }

    /**
     * Both ids read null when absent, so check them before matching against stored notifications.
     */
    public String campaignId() { return string(4); }

    public String geofenceId() { return string(6); }
}
