/*
 * Holds a snapshot of one region's notification state for display: where it is, how far away it
 * is, what triggers it and why it was or was not sent. One constructor takes every value already
 * prepared and parses the coordinates from text. The other derives its values from a Region,
 * building a display name, rounding the distance and choosing a trigger type. equals and hashCode
 * cover every field, including the mutable distance, lastReceived and reason.
 */
package app.plot.model;

import app.util.PlotUtil;

import plot.core.util.ContextFormatter;
import app.util.Optional;

public final class NotificationStatus {
  public final Double latitude;
  public final Double longitude;
  public final String id;
  public final String geofenceName;
  /**
   * distance, lastReceived and reason are the only non-final fields, so they can be updated after
   * construction. Neither constructor sets lastReceived, so it starts null.
   */
  public Integer distance;
  public final RegionType regionType;
  public final String message;
  public final Optional<String> regionId;
  public final String campaignId;
  public final String experimentId;
  public final String triggerType;
  public String lastReceived;
  public String reason;
  public final int matchRun;
  public final Optional<Integer> matchRange;

  public NotificationStatus(String id, String geofenceName, Integer distance,
                            RegionType regionType, String message,
                            Optional<String> regionId, String campaignId,
                            String experimentId, String triggerType,
                            String reason, int matchRun, Optional<Integer> matchRange, String latitude, String longitude) {

    this.id = id;
    this.geofenceName = geofenceName;
    this.distance = distance;
    this.regionType = regionType;
    this.message = message;
    this.regionId = regionId;
    this.campaignId = campaignId;
    this.experimentId = experimentId;
    this.triggerType = triggerType;
    this.reason = reason;
    this.matchRun = matchRun;
    this.matchRange = matchRange;
    // Double.valueOf parses the text, so a null latitude or longitude throws NullPointerException
    // and unparseable text throws NumberFormatException.
    this.latitude = Double.valueOf(latitude);
    this.longitude = Double.valueOf(longitude);
  }

  public NotificationStatus(Region region, double distance, String reason) {
    // The message is expanded with the region's id (empty when absent), name, data and custom
    // fields before anything else is read.
    final String message = ContextFormatter.formatMessage(region.message, region.regionId.orElse(""), region.name, region.data, region.customRegionFields);
    this.id = region.getId();
    String name = region.name;
    // The display name falls back from the region name to its raw message and then to its id,
    // skipping null or empty values at each step.
    if (PlotUtil.isNullOrEmpty(name)) {
      name = region.message;
    }
    if (PlotUtil.isNullOrEmpty(name)) {
      name = region.getId();
    }
    // Names longer than 65 characters keep their first 65 and gain an ellipsis, so a 70-character
    // name becomes 66 characters.
    if (name.length() > 65) {
      name = name.substring(0, 65) + "\u2026";
    }
    this.geofenceName = name;
    // Rounds half up to whole units: 12.5 becomes 13 and 12.4 becomes 12.
    this.distance = (int) Math.round(distance);
    this.regionType = region.regionType();
    this.message = message;
    this.regionId = region.regionId;
    this.campaignId = region.campaignId;
    this.experimentId = region.experimentId.orElse("");
    // Dwell takes precedence over exit, so a region with dwellTime 30 and exitTrigger true is
    // reported as dwelling. Only when neither applies is it enter.
    this.triggerType = region.dwellTime > 0 ? "dwelling" : region.exitTrigger ? "exit" : "enter";

    this.reason = reason;
    this.matchRange = region.matchRange;

    // Statuses built from a region always start with a match run of 1.
    this.matchRun = 1;
    if (region.location.isPresent()) {
      this.latitude = region.location.get().latitude;
      this.longitude = region.location.get().longitude;
    } else {
      // A region without a location gets NaN coordinates rather than null. Because Double.equals
      // treats NaN as equal to NaN, two such statuses still compare equal on latitude and
      // longitude.
      this.latitude = Double.NaN;
      this.longitude = Double.NaN;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    NotificationStatus that = (NotificationStatus) o;

    // Compares every field with null-safe checks, matching the fields that hashCode mixes in, so
    // equal statuses always hash alike.
    if (matchRun != that.matchRun) return false;
    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    if (geofenceName != null ? !geofenceName.equals(that.geofenceName) : that.geofenceName != null) return false;
    if (distance != null ? !distance.equals(that.distance) : that.distance != null) return false;
    if (regionType != null ? !regionType.equals(that.regionType) : that.regionType != null) return false;
    if (message != null ? !message.equals(that.message) : that.message != null) return false;
    if (regionId != null ? !regionId.equals(that.regionId) : that.regionId != null) return false;
    if (campaignId != null ? !campaignId.equals(that.campaignId) : that.campaignId != null) return false;
    if (experimentId != null ? !experimentId.equals(that.experimentId) : that.experimentId != null) return false;
    if (triggerType != null ? !triggerType.equals(that.triggerType) : that.triggerType != null) return false;
    if (lastReceived != null ? !lastReceived.equals(that.lastReceived) : that.lastReceived != null) return false;
    if (matchRange != null ? !matchRange.equals(that.matchRange) : that.matchRange != null) return false;
    if (latitude != null ? !latitude.equals(that.latitude) : that.latitude != null) return false;
    if (longitude != null ? !longitude.equals(that.longitude) : that.longitude != null) return false;
    return reason != null ? reason.equals(that.reason) : that.reason == null;
  }

  @Override
  public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (geofenceName != null ? geofenceName.hashCode() : 0);
    result = 31 * result + (distance != null ? distance.hashCode() : 0);
    result = 31 * result + (regionType != null ? regionType.hashCode() : 0);
    result = 31 * result + (message != null ? message.hashCode() : 0);
    result = 31 * result + (regionId != null ? regionId.hashCode() : 0);
    result = 31 * result + (campaignId != null ? campaignId.hashCode() : 0);
    result = 31 * result + (experimentId != null ? experimentId.hashCode() : 0);
    result = 31 * result + (triggerType != null ? triggerType.hashCode() : 0);
    result = 31 * result + (lastReceived != null ? lastReceived.hashCode() : 0);
    result = 31 * result + (reason != null ? reason.hashCode() : 0);
    result = 31 * result + (matchRange != null ? matchRange.hashCode() : 0);
    result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
    result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
        result = 31 * result + matchRun;
    return result;
  }

  @Override
  public String toString() {
    return "NotificationStatus{" +
            "id='" + id + '\'' +
            ", geofenceName='" + geofenceName + '\'' +
            ", distance=" + distance +
            ", regionType='" + regionType + '\'' +
            ", message='" + message + '\'' +
            ", regionId='" + regionId.orElse("00000000000000000000000000000000") + '\'' +
            ", campaignId='" + campaignId + '\'' +
            ", experimentId='" + experimentId + '\'' +
            ", triggerType='" + triggerType + '\'' +
            ", lastReceived='" + lastReceived + '\'' +
            ", reason='" + reason + '\'' +
            ", matchRun=" + matchRun +
            ", matchRange=" + PlotUtil.toText(matchRange) +
            ", latitude=" + latitude +
            ", longitude=" + longitude +
            '}';
  }

}
