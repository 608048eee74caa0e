package app.push;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import plot.flatbuffer.FlatBufferTable;

/**
 * Root table of a data update (the reply of storeEventsAndLoadNotifications) and of a plot_v2 push
 * message, in FlatBuffers form. Fields by vtable slot:
 * <pre>
 *  4 version         long
 *  6 updateType      byte   0 = empty, 1 = quick, 2 = full
 *  8 geohashes       [GeohashEntry]
 * 10 suspendInterval int    -1 = none
 * 12 campaigns       [CampaignEntry]
 * 14 entries         [Row]
 * 16 storeEvents     bool   true when absent
 * 18 cooldownGroups  [CooldownGroupEntry]
 * 20 removedNotifications [RemovedNotification]
 * </pre>
 */
public final class PushPayload extends FlatBufferTable {
    public static final byte UPDATE_EMPTY = 0;
    public static final byte UPDATE_QUICK = 1;
    public static final byte UPDATE_FULL = 2;

    /**
     * Reads the root table of a finished buffer.
     */
    public static PushPayload fromBytes(byte[] bytes) {
        // wrap does not copy, so the payload reads from bytes directly; leave the array unchanged
        // while the payload is in use.
        return getRootAsPushPayload(ByteBuffer.wrap(bytes));
    }

    public static PushPayload getRootAsPushPayload(ByteBuffer bb) {
        // FlatBuffers data is little-endian, and a ByteBuffer defaults to big-endian, so without
        // this every offset and number reads wrong.
        bb.order(ByteOrder.LITTLE_ENDIAN);
        PushPayload payload = new PushPayload();
        // The first 4 bytes hold the root table's offset from the buffer position. For example,
        // position 0 with a stored value of 12 puts the table at 12.
        payload.init(bb.getInt(bb.position()) + bb.position(), bb);
        return payload;
    }

    public PushPayload init(int i, ByteBuffer bb) {
        this.buffer = bb;
        this.position = i;
        return this;
    }

    public boolean hasVersion() {
        return getFieldOffset(4) != 0;
    }

    public long version() {
        int o = getFieldOffset(4);
        // Vtable offsets are relative to the table start, so the read goes to o + position.
        return o != 0 ? buffer.getLong(o + position) : 0L;
    }

    public byte updateType() {
        int o = getFieldOffset(6);
        // A missing type reads as empty, so such a payload is handled as carrying no update.
        return o != 0 ? buffer.get(o + position) : UPDATE_EMPTY;
    }

    public boolean isFullUpdate() {
        return updateType() == UPDATE_FULL;
    }

    public boolean isQuickSync() {
        return updateType() == UPDATE_QUICK;
    }

    public boolean isEmptyUpdate() {
        return updateType() == UPDATE_EMPTY;
    }

    public int geohashCount() {
        int o = getFieldOffset(8);
        return o != 0 ? getVectorLength(o) : 0;
    }

    public GeohashEntry getGeohash(int j) {
        return getGeohash(new GeohashEntry(), j);
    }

    public GeohashEntry getGeohash(GeohashEntry obj, int j) {
        int o = getFieldOffset(8);
        // Each vector element is a 4-byte offset, so element j is read at start + j*4; j=3 reads
        // at start+12. Returns null when the vector is absent, and j is not range-checked.
        return o != 0 ? obj.init(readOffset(getVectorStart(o) + j * 4), buffer) : null;
    }

    public int getSuspendInterval() {
        int o = getFieldOffset(10);
        // Reads -1 when absent, meaning no suspend interval.
        return o != 0 ? buffer.getInt(o + position) : -1;
    }

    public int campaignsLength() {
        int o = getFieldOffset(12);
        return o != 0 ? getVectorLength(o) : 0;
    }

    public CampaignEntry campaigns(CampaignEntry obj, int j) {
        int o = getFieldOffset(12);
        return o != 0 ? obj.init(readOffset(getVectorStart(o) + j * 4), buffer) : null;
    }

    public int entriesLength() {
        int o = getFieldOffset(14);
        return o != 0 ? getVectorLength(o) : 0;
    }

    public Row entries(Row obj, int j) {
        int o = getFieldOffset(14);
        return o != 0 ? obj.init(readOffset(getVectorStart(o) + j * 4), buffer) : null;
    }

    public int cooldownGroupsLength() {
        int o = getFieldOffset(18);
        return o != 0 ? getVectorLength(o) : 0;
    }

    public CooldownGroupEntry cooldownGroups(CooldownGroupEntry obj, int j) {
        int o = getFieldOffset(18);
        return o != 0 ? obj.init(readOffset(getVectorStart(o) + j * 4), buffer) : null;
    }

    public int removedNotificationsLength() {
        int o = getFieldOffset(20);
        return o != 0 ? getVectorLength(o) : 0;
    }

    public RemovedNotification removedNotifications(RemovedNotification obj, int j) {
        int o = getFieldOffset(20);
        return o != 0 ? obj.init(readOffset(getVectorStart(o) + j * 4), buffer) : null;
    }
}
