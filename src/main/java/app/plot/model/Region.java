package app.plot.model;

import java.util.List;
import java.util.Map;

import app.util.Optional;

/**
 * A notification region as loaded from the notification and campaign tables: a geofence (with
 * location), a beacon (with major) or an external region (neither). Two regions are equal when
 * their internal notification id is.
 */
public final class Region {
  public final String campaignId;
  /** The geofence id, also used as the region's own cooldown group. */
  public final Optional<String> regionId;
  public final Optional<Coordinates> location;
  public final Optional<Integer> major;
  public final Optional<Integer> minor;
  public final String message;
  public final List<CooldownGroup> cooldownGroups;
  public final String data;
  public final String name;
  /**
   * Absent when no range is set; withMatchRange replaces only this value.
   */
  public final Optional<Integer> matchRange;
  public final boolean exitTrigger;
  /** Dwelling minutes; 0 for no dwell. */
  public final int dwellTime;
  public final List<Timespan> timespans;
  /** Handler type 4: handed to the app as a geotrigger instead of shown. */
  public final boolean geotrigger;
  /** Handler type 2: opens a landing page. */
  public final boolean landingPage;
  /** Handler type 3: opens an app link. */
  public final boolean appLink;
  /** Handler type 5: a contextual page, stored and offered at once. */
  public final boolean contextualPage;
  public final List<String> triggerIds;
  public final List<SegmentationProperty> segmentationProperties;
  /** Internal id: notification.id. */
  public final int id;
  public final Optional<String> experimentId;
  public final Optional<Integer> experimentMessageId;
  public final Map<String, String> customRegionFields;
  /**
   * Not final and not copied, so a copy made by withMatchRange shares this map with the original.
   */
  public Map<String, String> triggerProperties;
  public final boolean polygon;
  /** Not stored by the sync; a loaded region is never expired, blocked or paused. */
  public boolean expired;
  public boolean blocked;
  public boolean paused;

  /**
   * All values are stored as given, with no copies and no null checks.
   */
  public Region(String campaignId, Optional<String> regionId, Optional<Coordinates> location, Optional<Integer> major,
                Optional<Integer> minor, String message, List<CooldownGroup> cooldownGroups, String data, String name,
                Optional<Integer> matchRange, boolean exitTrigger, int dwellTime, List<Timespan> timespans,
                boolean geotrigger, boolean landingPage, boolean appLink, boolean contextualPage, List<String> triggerIds,
                List<SegmentationProperty> segmentationProperties, int id, Optional<String> experimentId,
                Optional<Integer> experimentMessageId, Map<String, String> customRegionFields,
                Map<String, String> triggerProperties, boolean polygon) {
    this.campaignId = campaignId;
    this.regionId = regionId;
    this.location = location;
    this.major = major;
    this.minor = minor;
    this.message = message;
    this.cooldownGroups = cooldownGroups;
    this.data = data;
    this.name = name;
    this.matchRange = matchRange;
    this.exitTrigger = exitTrigger;
    this.dwellTime = dwellTime;
    this.timespans = timespans;
    this.geotrigger = geotrigger;
    this.landingPage = landingPage;
    this.appLink = appLink;
    this.contextualPage = contextualPage;
    this.triggerIds = triggerIds;
    this.segmentationProperties = segmentationProperties;
    this.id = id;
    this.experimentId = experimentId;
    this.experimentMessageId = experimentMessageId;
    this.customRegionFields = customRegionFields;
    this.triggerProperties = triggerProperties;
    this.polygon = polygon;
  }

  /**
   * The same region with another match range (used to monitor a larger circle for exits).
   */
  public Region withMatchRange(Optional<Integer> matchRange) {
    // Lists and maps are shared with the original, not copied. Only matchRange differs.
    Region copy = new Region(campaignId, regionId, location, major, minor, message, cooldownGroups, data, name, matchRange,
        exitTrigger, dwellTime, timespans, geotrigger, landingPage, appLink, contextualPage, triggerIds,
        segmentationProperties, id, experimentId, experimentMessageId, customRegionFields, triggerProperties, polygon);
    // These three flags are not constructor arguments. Without these lines the copy would reset
    // them to false.
    copy.expired = expired;
    copy.blocked = blocked;
    copy.paused = paused;
    return copy;
  }

  /**
   * The region key "campaignServerId;geofenceId", the form NotificationStore.loadEligible takes
   * back for entered regions.
   */
  public String getId() {
    // With no geofence id the key ends in a bare semicolon, for example "c1;" instead of "c1;g7".
    return campaignId + ";" + regionId.orElse("");
  }

  /** The region's own cooldown group: its geofence id. */
  public String cooldownGroupId() {
    // Falls back to the campaign id when the region has no geofence id.
    return regionId.orElse(campaignId);
  }

  /** Beacon when a major is set, external when there is no location, else geofence. */
  public RegionType regionType() {
    // Major is checked first, so a region with both a major and a location counts as a beacon.
    if (major.isPresent()) {
      return RegionType.BEACON;
    }
    if (!location.isPresent()) {
      return RegionType.EXTERNAL;
    }
    return RegionType.GEOFENCE;
  }

  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Equality uses only the internal id, so a withMatchRange copy equals its original, and a set
    // keeps only one of them.
    return id == ((Region) o).id;
  }

  @Override public int hashCode() {
    // The internal id is used directly as the hash, matching equals.
    return id;
  }

  @Override public String toString() {
    return "Region{id=" + id + ", key='" + getId() + "', name='" + name + "', type=" + regionType() + '}';
  }
}
