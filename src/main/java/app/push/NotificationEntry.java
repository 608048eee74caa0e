package app.push;

import java.nio.ByteBuffer;

/**
 * A notification (region of a campaign) inside a geohash. Slots: 4 campaignId (server id),
 * 6 geofenceId, 8 latitude, 10 longitude, 12 matchRange (int), 14 matchRangeLat, 16 matchRangeLong,
 * 18 deleteAfterMatch (bool), 20 openingHours ([int], Monday first, 7 entries or none; -1 = closed,
 * otherwise packed as NotificationStore.isWithinOpeningHours reads it),
 * 22 beaconUuid, 24 beaconMajorId (int), 26 beaconMinorId (int, 0 = any), 28 regionLabel,
 * 30 isExternalRegion (bool), 32 polygon ([PolygonPoint]), 34 customFields ([KeyValue]),
 * 36 triggerProperties ([KeyValue]).
 */
public final class NotificationEntry extends PushTable {

    public NotificationEntry init(int i, ByteBuffer bb) {
        assign(i, bb);
        return this;
    }

    public String campaignId() { return string(4); }

    public String geofenceId() { return string(6); }

    /**
     * Latitude and longitude read 0.0 when absent, so check this before using them.
     */
    public boolean hasLocation() { return has(8); }

    public double latitude() { return float64(8, 0.0); }

    public double longitude() { return float64(10, 0.0); }

    /**
     * matchRange reads 0 when absent; this tells a missing range from an explicit 0.
     */
    public boolean hasMatchRange() { return has(12); }

    public int matchRange() { return int32(12, 0); }

    public double matchRangeLat() { return float64(14, 0.0); }

    public double matchRangeLong() { return float64(16, 0.0); }

    public boolean deleteAfterMatch() { return bool(18, false); }

    public int openingHoursLength() { return vectorLength(20); }

    /**
     * No presence check: call only while openingHoursLength() is above 0, and with j below it.
     */
    public int openingHours(int j) { return intAt(20, j); }

    public String beaconUuid() { return string(22); }

    public int beaconMajorId() { return int32(24, 0); }

    /**
     * Reads 0 when absent, which is the same value the slot table gives for any minor id.
     */
    public int beaconMinorId() { return int32(26, 0); }

    public String regionLabel() { return string(28); }

    public boolean isExternalRegion() { return bool(30, false); }

    public int polygonLength() { return vectorLength(32); }

    public PolygonPoint polygon(PolygonPoint obj, int j) {
        return obj.init(tableAt(32, j), buffer);
    }

    public int customFieldsLength() { return vectorLength(34); }

    public KeyValue customFields(KeyValue obj, int j) {
        return obj.init(tableAt(34, j), buffer);
    }

    public int triggerPropertiesLength() { return vectorLength(36); }

    public KeyValue triggerProperties(KeyValue obj, int j) {
        return obj.init(tableAt(36, j), buffer);
    }
}
