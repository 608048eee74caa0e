package app.plot.model;

import java.util.Date;
import java.util.Map;

/**
 * The cached contextual page of the last matched region: its data, region type, notification id,
 * match payload and the time it was stored.
 */
public final class ContextualPage {
  public final String data;
  public final RegionType regionType;
  public final Date cachedAt;
  public final String notificationId;
  public final Map<String, String> payload;

  public ContextualPage(String data, String regionType, long timestamp, String notificationId, Map<String, String> payload) {
    this.data = data;
    this.regionType = RegionType.fromName(regionType);
    // The timestamp is milliseconds since the epoch, as the Date constructor expects.
    this.cachedAt = new Date(timestamp);
    this.notificationId = notificationId;
    // The payload map is kept by reference, so later changes to it show up here.
    this.payload = payload;
  }
}
